/*
 * Loads a Facebook Audience Network native ad for a rect slot, acting as its own NativeAdListener.
 * onReset creates the NativeAd from settings.unitId and starts the load. onAdLoaded inflates the
 * ad view with FbNativeRectAdHolder and calls onShown, while onError passes the SDK's code and
 * message to onLoadFailed. showAd then moves that prebuilt view into the given container.
 * releaseView and onExpired detach it, and onExpired also unregisters and destroys the ad.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class FbNativeRectAd extends RectAd implements NativeAdListener {
    /// !RectAd


    public static final String TAG = UtilsCommon.getTag("FbNativeRectAd");

    public NativeAd nativeAd;
    /**
     * Holds the inflated ad view itself; showAd and releaseView receive the host container under
     * the same name, so there this field is always written as this.adContainer.
     */
    public ViewGroup adContainer;

    public FbNativeRectAd(ContextThemeWrapper context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(context, settings, placement, position);
    }

    @Override
    public boolean showAd(ActivityOrFragment activityOrFragment, ViewGroup adContainer) {
        Context context = this.context;
        // Requires the view that onAdLoaded inflated, a live ad and hasShown(); otherwise it
        // returns false.
        if (this.adContainer == null || nativeAd == null || !hasShown()) return false;
        try {
            if (this.adContainer == null) {
                this.adContainer = FbNativeRectAdHolder.inflateAdView(nativeAd, LayoutInflater.from(context), adContainer);
            } else if (Utils.removeFromParent(this.adContainer)) {
                scheduleLoad(true);
            }
            adContainer.addView(this.adContainer);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            return false;
        }
        onLoaded(activityOrFragment);
        return true;
    }

    @Override
    public void onExpired() {
        boolean result = false;
        if (this.adContainer != null) {
            // result is true only if the view had a parent; scheduleLoad(false) follows only in
            // that case.
            result = Utils.removeFromParent(adContainer);
            adContainer = null;
        }
        if (nativeAd != null) {
            try {
                // The ad is unregistered from its views before it is destroyed; errors are
                // printed, and the field is still cleared.
                nativeAd.unregisterView();
                nativeAd.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            nativeAd = null;
        }
        if (result) {
            scheduleLoad(false);
        }
    }

    @Override
    public void onReset() {
        Context context = this.context;
        // Loading is skipped while an ad exists, once hasShown() is true, or after failed is set.
        if (nativeAd != null || hasShown() || failed) return;
        String placementId = settings.unitId;
        try {
            nativeAd = new NativeAd(context, placementId);
            // This object is the listener, so results arrive at onError or onAdLoaded.
            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(this).build());
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            // A synchronous failure is reported at once, and super.onReset is skipped.
            onLoadFailed(null, e.getMessage());
            return;
        }
        super.onReset();
    }

    /// !NativeAdListener

    @Override
    public void onError(Ad ad, AdError adError) {
        Integer errorCode = null;
        String errorMessage = null;
        // A null AdError reports a null code and a null message.
        if (adError != null) {
            errorCode = adError.getErrorCode();
            errorMessage = adError.getErrorMessage();
        }
        onLoadFailed(errorCode, errorMessage);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.i(TAG, "Facebook banner ad loaded");
        try {
            // Inflated with a null parent, so the view stays unattached until showAd adds it.
            this.adContainer = FbNativeRectAdHolder.inflateAdView(nativeAd, LayoutInflater.from(context), null);
        } catch (Throwable e) {
            e.printStackTrace();
            onExpired();//destroy not success rendered ad
            return;
        }
        // onShown is reached only when inflation succeeded.
        onShown();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.i(TAG, "onLoggingImpression" + ad);
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        Log.i(TAG, "onMediaDownloaded" + ad);
    }

    @Override
    public void releaseView(ViewGroup adContainer) {
        // Detaches only while the view is still in this exact container; a view already moved
        // elsewhere stays put.
        if (this.adContainer != null && this.adContainer.getParent() == adContainer) {
            if (Utils.removeFromParent(this.adContainer)) {
                scheduleLoad(false);
            }
        }
    }
}
