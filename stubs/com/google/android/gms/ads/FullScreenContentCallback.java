// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** Callbacks of a shown interstitial or rewarded ad; every method does nothing unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
