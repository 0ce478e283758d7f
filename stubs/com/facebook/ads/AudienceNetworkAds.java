// Stand-in for com.facebook.ads.AudienceNetworkAds (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;

/** SDK entry point; the stand-in has nothing to start. */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
