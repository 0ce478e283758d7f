/*
 * Analytics hook for the sticker module: trackEvent sends named events with parameters, onStart
 * and onStop are lifecycle callbacks, and TrackerProvider lets a host supply the implementation.
 */
package com.norvenia.stickers.utils;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;

public interface IStickerAnalyticsTracker {
    void trackEvent(Context context, String event, EventParams eventParams);

    void onStart();

    void onStop();

    /**
     * Shared tracker that ignores every call.
     */
    IStickerAnalyticsTracker NO_OP = new IStickerAnalyticsTracker() {
        @Override
        public void trackEvent(Context context, String event, EventParams eventParams) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }
    };

    interface TrackerProvider {
        IStickerAnalyticsTracker getTracker();
    }
}
