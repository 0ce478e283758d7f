// Stand-in for com.google.android.gms.ads.AdapterResponseInfo (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** One mediation adapter's part of an ad response. */
public final class AdapterResponseInfo {
    private final AdError adError;

    public AdapterResponseInfo(AdError adError) {
        this.adError = adError;
    }

    /** The adapter's error, or null when it did not fail. */
    public AdError getAdError() {
        return adError;
    }
}
