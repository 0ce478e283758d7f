// Stand-in for com.huawei.hms.analytics.HiAnalyticsInstance (Huawei HMS analytics SDK, not served by any registry).
package com.huawei.hms.analytics;

/** The analytics client; the stand-in sends no events. */
public final class HiAnalyticsInstance {
    HiAnalyticsInstance() {
    }
}
