// Stand-in for com.facebook.ads.AdOptionsView (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** The AdChoices icon row of a native ad; the stand-in is an empty row. */
public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, ViewGroup nativeAdLayout) {
        super(context);
    }
}
