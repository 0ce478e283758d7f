/*
 * Returns one web banner value, read when invoke() runs rather than when the supplier is built.
 */
package com.norvenia.photolab.activities.web_banner;

import kotlin.jvm.functions.Function0;

// Supplies a value of the web banner screen; selector chooses which one.
public final class BannerValueSupplier implements Function0 {
    public final int selector;
    public final Object target;

    public BannerValueSupplier(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 and 2 return the placement id and 1 returns the banner URL, each casting
        // target to WebBannerActivity. Any other selector expects a BannerWebViewClient and
        // returns its JS controller's web view. A target of the wrong type throws
        // ClassCastException.
        switch (this.selector) {
            case 0: {
                WebBannerActivity activity = (WebBannerActivity) this.target;
                return activity.getPlacementId();
            }
            case 1: {
                WebBannerActivity activity = (WebBannerActivity) this.target;
                return activity.bannerUrl;
            }
            case 2: {
                WebBannerActivity activity = (WebBannerActivity) this.target;
                return activity.getPlacementId();
            }
            default:
                return ((WebBannerActivity.BannerWebViewClient) this.target).getJsController().webView;
        }
    }
}
