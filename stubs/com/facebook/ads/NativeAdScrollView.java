// Stand-in for com.facebook.ads.NativeAdScrollView (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal strip of a manager's ads, each built by the provider. The stand-in manager never
 * holds ads, so the strip stays empty.
 */
public class NativeAdScrollView extends LinearLayout {
    private final AdViewProvider provider;

    public NativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider) {
        super(context);
        this.provider = provider;
        int count = manager.getUniqueNativeAdCount();
        for (int i = 0; i < count; i++) {
            NativeAd ad = manager.nextNativeAd();
            if (ad != null) {
                addView(provider.createView(ad, i));
            }
        }
    }

    public interface AdViewProvider {
        View createView(NativeAd ad, int position);

        void destroyView(NativeAd ad, View view);
    }
}
