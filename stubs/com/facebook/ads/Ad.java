// Stand-in for com.facebook.ads.Ad (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

/** Any Audience Network ad. */
public interface Ad {
    String getPlacementId();

    void destroy();
}
