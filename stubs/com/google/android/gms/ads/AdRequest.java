// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** An ad request; it carries nothing, as the stand-in SDK asks no ad server. */
public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
