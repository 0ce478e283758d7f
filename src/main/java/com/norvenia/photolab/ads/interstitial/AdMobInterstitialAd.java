/*
 * Loads and shows an AdMob interstitial for settings whose type is "interstitial" and whose
 * provider is "admob". onReset builds a request and starts a load unless one is pending, an ad is
 * held, hasShown() is true or failed is set. LoadListener stores the loaded ad and attaches
 * AdContentListener. showAd shows the held ad at most once per instance, because shown never
 * returns to false, and keeps the caller's callback for AdContentListener to notify after
 * dismissal.
 */
package com.norvenia.photolab.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.KtUtilsKt;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.security.InvalidParameterException;

import kotlin.Pair;

public class AdMobInterstitialAd extends InterstitialAd {

    public static final String TAG = UtilsCommon.getTag("AdMobInterstitialAd");

    public com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    /**
     * Set by showAd; clearCallback removes it only when passed the same instance, so an older
     * caller cannot drop a newer caller's callback.
     */
    public Callback callback;
    /**
     * True from the start of an SDK load until either LoadListener method runs; it stops onReset
     * from starting a second load.
     */
    public boolean loadPending;
    public boolean shown;

    public AdMobInterstitialAd(Context context, Settings.Ads.AdSettings settings, String screenName, int position) {
        super(context, settings, screenName, position);
        validate();
    }

    public void validate() {
        Settings.Ads.AdSettings settings = this.settings;
        // Calling equalsIgnoreCase on the literal means a null type or provider simply fails the
        // match and throws. Because the constructor calls this, mismatched settings never yield an
        // instance.
        if (!"interstitial".equalsIgnoreCase(settings.type) || !"admob".equalsIgnoreCase(settings.provider)) {
            throw new InvalidParameterException("This loader can't load ad (id=" + settings.id + ", type=" + settings.type
                    + ", provider=" + settings.provider + ", unitId=" + settings.unitId + ")");
        }
    }

    public String getLogTag() {
        return TAG;
    }

    @Override
    public final boolean isLoaded() {
        return shown;
    }

    @Override
    public final void onReset() {
        final Context context = this.context;

        if (loadPending || interstitialAd != null || hasShown() || failed) {
            return;
        }

        final String unitId = settings.unitId;

        try {
            AdManagerAdRequest request = AdHelper.getAdMobAdManagerAdRequest(context);
            // A null request is reported as a load failure without calling the SDK, and
            // super.onReset is skipped too.
            if (request == null) {
                interstitialAd = null;
                loadPending = false;
                onLoadFailed(null, "GDPR is UNKNOWN");
                return;
            }
            // super.onReset runs only once a request exists, immediately before the SDK load
            // starts.
            super.onReset();
            loadPending = true;
            com.google.android.gms.ads.interstitial.InterstitialAd.load(context, unitId, request, new LoadListener());
        } catch (Throwable throwable) {
            // Any throw from building the request or starting the load is recorded and reported as
            // a load failure. loadPending is cleared so the pending-load check above no longer
            // blocks.
            interstitialAd = null;
            loadPending = false;
            AnalyticsUtils.recordCrash(context, null, throwable);
            onLoadFailed(null, throwable.getMessage());
        }
    }

    @Override
    public void onShown() {
        super.onShown();
    }

    public final boolean showAd(ActivityOrFragment activityOrFragment, Callback callback) {

        // Showing needs a held ad, hasShown() true, and no earlier show on this instance.
        if (interstitialAd != null && hasShown() && !shown) {
            interstitialAd.show(activityOrFragment.requireActivity());
            shown = true;
            this.callback = callback;
            onLoaded(activityOrFragment);
            return true;
        }

        return false;
    }

    @Override
    public final boolean allowsReload() {
        return false;
    }

    @Override
    public final void onExpired() {
        // Dropping the reference makes showAd return false until another ad arrives.
        interstitialAd = null;
    }

    @Override
    public final void clearCallback(Callback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    public class LoadListener extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
            loadPending = false;
            interstitialAd = ad;
            // The content listener is attached before onShown, so full-screen events for this ad
            // reach AdContentListener.
            interstitialAd.setFullScreenContentCallback(new AdMobInterstitialAd.AdContentListener());
            onShown();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            loadPending = false;
            // With no error object, both values passed to onLoadFailed are null.
            Pair<Integer, String> info = loadAdError == null ? null : KtUtilsKt.getLoadErrorInfo(loadAdError);
            onLoadFailed(info == null ? null : info.getFirst(), info == null ? null : info.getSecond());
            interstitialAd = null;
        }
    }

    public class AdContentListener extends FullScreenContentCallback {
        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // The reference is cleared once the ad is on screen, so the held-ad checks in onReset
            // and showAd no longer see it.
            interstitialAd = null;
            getLogTag();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            getLogTag();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            getLogTag();
            // On dismissal, the base scheduleLoad runs first (which logs the analytics event),
            // then the ad is dropped and the stored callback, if any, is told the ad closed.
            scheduleLoad(false);
            interstitialAd = null;
            if (callback != null) {
                callback.onClosed();
            }
        }

        @Override
        public void onAdClicked() {
            handleClick();
        }
    }
}
