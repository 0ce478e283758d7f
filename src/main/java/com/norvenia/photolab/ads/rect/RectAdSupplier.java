/*
 * Lets one Function0 class stand in for three lambdas; RectWebViewClient builds it with kind 2 for
 * AdSubscriptionProcessor and with kind 1 for CloseProcessor. The runtime class of target must
 * match kind, because each branch casts without checking and a mismatch throws ClassCastException.
 */
package com.norvenia.photolab.ads.rect;

import androidx.annotation.NonNull;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import kotlin.jvm.functions.Function0;

// kind 0: id of a DummyRectAd, 1: close action of a RectWebViewClient, other: placement key of a WebViewBaseRectAd
public final class RectAdSupplier implements Function0 {
    
    @NonNull
    public final Object target;
    public final int kind;

    public RectAdSupplier(@NonNull Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Object t = target;
        switch (kind) {
            case 0:
                DummyRectAd ad = (DummyRectAd) t;
                return Integer.toString(ad.settings.id);
            case 1:
                WebViewBaseRectAd.RectWebViewClient client = (WebViewBaseRectAd.RectWebViewClient) t;
                // Close returns true only when a callback ran, after logging a close tap; with no
                // callback nothing is logged and false is returned.
                WebViewBaseRectAd.Callback callback = client.callback;
                if (callback != null) {
                    AnalyticsEvent.logButtonTappedSimple(client.context, "close", client.placement);
                    callback.run();
                    return true;
                } else {
                    return false;
                }
            // Any kind other than 0 or 1, such as the 2 used by RectWebViewClient, lands here; for
            // a WebPlacementRectAd this yields its pageUrl, which stays null until a placement has
            // loaded.
            default:
                WebViewBaseRectAd ad2 = (WebViewBaseRectAd) t;
                return ad2.getPlacementKey();
        }
    }
}
