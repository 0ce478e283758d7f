/*
 * Sends analytics events and crash reports. The two track methods resolve a tracker through
 * getTracker, build an EventParams bundle and send one named event. reportError goes to the crash
 * registry instead, and it swallows any failure inside logging.
 */
package com.norvenia.stickers.utils;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.CrashlyticsRegistry;
import com.norvenia.analytics.vmanalytics.EventParams;

public class AnalyticsHelper {

    /**
     * Cached tracker, volatile so a value set by one thread is seen by others. It stays null until
     * an application context that implements TrackerProvider is seen.
     */
    public static volatile IStickerAnalyticsTracker tracker;

    public static void trackBackButton(Context context, boolean upKey) {
        IStickerAnalyticsTracker tracker = getTracker(context);
        EventParams.Builder ep = EventParams.newBuilder();
        ep.putString("screenName", "EditTextDialogFragment");
        // true gives "from"="up", false gives "back".
        ep.putString("from", upKey ? "up" : "back");
        tracker.trackEvent(context, "back_button", ep.create());
    }

    public static IStickerAnalyticsTracker getTracker(final Context context) {
        // Threads racing here may each ask the provider. When no provider is found, NO_OP is
        // returned but not cached, so later calls try again; callers never get null.
        IStickerAnalyticsTracker l = tracker;
        if (l == null) {
            if (context != null && context.getApplicationContext() instanceof IStickerAnalyticsTracker.TrackerProvider) {
                l = ((IStickerAnalyticsTracker.TrackerProvider) context.getApplicationContext()).getTracker();
                tracker = l;
            }
        }
        return l != null ? l : IStickerAnalyticsTracker.NO_OP;
    }

    public static void trackProcessingTime(long time, Context context, String sizeCatName) {
        IStickerAnalyticsTracker tracker = getTracker(context);
        EventParams.Builder ep = EventParams.newBuilder();
        ep.putString("pixels", sizeCatName);
        // Here putLong takes the value before the key.
        ep.putLong(time, "time");
        tracker.trackEvent(context, "processing_time", ep.create());
    }

    public static void reportError(Throwable t) {
        try {
            CrashlyticsRegistry.getInstance().logException(t);
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }
}
