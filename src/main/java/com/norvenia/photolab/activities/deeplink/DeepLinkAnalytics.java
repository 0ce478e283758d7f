/*
 * Reports deep-link events to analytics. Links of any type except NOTIFICATION go through
 * AnalyticsEvent.deepLinkOpened, and reportDeepLinkOpen marks them as opened. In reportDeepLink,
 * notification links are sent instead as a "push_error" event built from the push fields, while
 * reportDeepLinkOpen ignores them.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Context;
import android.net.Uri;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

class DeepLinkAnalytics {

    public static void reportDeepLink(Context context, Boolean isAppInForeground, String v1, String v2, String action, String error, String linkType, Uri uri, AnalyticsEvent.DeeplinkType deeplinkType, String installTime) {
        if (deeplinkType != AnalyticsEvent.DeeplinkType.NOTIFICATION) {
            // The false opened flag and null action set this apart from the open report in
            // reportDeepLinkOpen.
            AnalyticsEvent.deepLinkOpened(context, uri, false, deeplinkType, null, installTime);
        } else {
            VMAnalyticManager analytic = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder eventParams = EventParams.builder();
            // A null Boolean is sent as null rather than "0", so an unknown foreground state
            // differs from background.
            eventParams.put("isAppInForeground", isAppInForeground == null ? null : (isAppInForeground ? "1" : "0"));
            eventParams.put("v1", v1);
            eventParams.put("v2", v2);
            eventParams.put("action", action);
            eventParams.put("error", error);
            eventParams.put("linkType", linkType);
            analytic.sendEvent("push_error", eventParams.build(), false);
        }
    }

    public static void reportDeepLinkOpen(final Context context, Uri uri, final AnalyticsEvent.DeeplinkType deeplinkType, String action, String installTime) {
        if (deeplinkType != AnalyticsEvent.DeeplinkType.NOTIFICATION) {
            AnalyticsEvent.deepLinkOpened(context, uri, true, deeplinkType, action, installTime);
        }
    }
}
