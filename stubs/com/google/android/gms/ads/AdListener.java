// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** Callbacks of banner and native ad loads; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
