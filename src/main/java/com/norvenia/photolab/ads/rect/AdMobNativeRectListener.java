/*
 * Turns a freshly loaded AdMob native ad into a ready rect ad. It records the mediation network
 * and ad key on the owning AdMobNativeRectAd, wraps the ad in an AdMobUnifiedNativeRect, and
 * inflates and prepares its view with the owner's context, then reports success through onShown. A
 * failure while building the view is logged, the wrapper is destroyed and the owner is told
 * through onLoadFailed instead.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public final class AdMobNativeRectListener implements NativeAd.OnNativeAdLoadedListener {

    @NonNull
    public final AdMobNativeRectAd rectAd;

    public AdMobNativeRectListener(@NonNull AdMobNativeRectAd rectAd) {
        this.rectAd = rectAd;
    }

    @Override
    public void onNativeAdLoaded(@NonNull final com.google.android.gms.ads.nativead.NativeAd nativeAd) {
        // Source and target are set before the view is built, so they are filled in even when
        // building the view fails.
        rectAd.source = AdMobUtils.getMediationNetwork(nativeAd);
        rectAd.target = AdMobUtils.getAdKey(nativeAd);

        AdMobUnifiedNativeRect holder = new AdMobUnifiedNativeRect(nativeAd);
        Context ctx = rectAd.context;
        try {
            rectAd.adView = holder.createView(LayoutInflater.from(ctx), null, AdMobNativeRectAd.defaultLayout);
            holder.prepare(ctx, rectAd.adView);
            // nativeAd is assigned only after both createView and prepare succeed, so the owner
            // never holds a half-built wrapper.
            rectAd.nativeAd = holder;
        } catch (Throwable th) {
            Throwable e = th;
            e.printStackTrace();
            AnalyticsUtils.recordCrash(ctx, null, e);
            // Destroy gets its own try so that a second failure cannot stop onLoadFailed from
            // running.
            try {
                holder.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            this.rectAd.onLoadFailed(null, e.getMessage());
            return;
        }

        this.rectAd.onShown();
    }

}
