// Stand-in for com.google.android.gms.ads.MediaContent (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** The main media of a native ad. */
public interface MediaContent {
    float getAspectRatio();

    boolean hasVideoContent();
}
