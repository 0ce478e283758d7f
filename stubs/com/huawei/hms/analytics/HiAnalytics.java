// Stand-in for com.huawei.hms.analytics.HiAnalytics (Huawei HMS analytics SDK, not served by any registry).
package com.huawei.hms.analytics;

import android.content.Context;

/** Entry point of Huawei analytics; the stand-in collects nothing. */
public final class HiAnalytics {
    private static HiAnalyticsInstance instance;

    private HiAnalytics() {
    }

    public static synchronized HiAnalyticsInstance getInstance(Context context) {
        if (instance == null) {
            instance = new HiAnalyticsInstance();
        }
        return instance;
    }
}
