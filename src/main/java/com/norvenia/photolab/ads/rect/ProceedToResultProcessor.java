/*
 * Web action processor that sits in RectWebViewClient's processor chain; it logs the tap with the
 * client's context and placement, then hands control to the client's Callback.
 */
package com.norvenia.photolab.ads.rect;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;

// Handles the "proceed_to_result" action of a rect ad web page
class ProceedToResultProcessor implements WebUrlActionProcessor {

    @NonNull
    public final WebViewBaseRectAd.RectWebViewClient client;

    public ProceedToResultProcessor(@NonNull WebViewBaseRectAd.RectWebViewClient client) {
        this.client = client;
    }

    @Override
    public final boolean shouldOverrideUrl(@NonNull Uri uri, @NonNull String action) {
        // The tap is logged even when no callback is set, but true is returned only when a
        // callback actually ran; otherwise false reports the URL as not handled.
        if("proceed_to_result".equals(action)) {
            AnalyticsEvent.logButtonTappedSimple(client.context, "proceed_to_result", client.placement);
            WebViewBaseRectAd.Callback callback = client.callback;
            if(callback != null) {
                callback.run();
                return true;
            }
        }
        return false;
    }
}
