// Stand-in for com.facebook.ads.NativeAd (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/** A native ad whose views the app lays out itself. */
public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
    }
}
