/*
 * Loads an AdMob native ad for a rectangular slot and moves its view in and out of host
 * containers. onReset builds an AdRequest only when consent allows ads. It then starts an AdLoader
 * whose native-ad callback goes to AdMobNativeRectListener and whose AdListener forwards clicks,
 * load failures and opens. showAd attaches adView only when nativeAd, adView and hasShown() are
 * all present. releaseView and onExpired detach the view, and onExpired also destroys the ad and
 * clears both fields that onReset's guard checks.
 */
package com.norvenia.photolab.ads.rect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.KtUtilsKt;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.Pair;

public class AdMobNativeRectAd extends RectAd {

    public static final String TAG = UtilsCommon.getTag("FbNativeRectAd");
    public static final AdCellHolder.Layout defaultLayout = AdCellHolder.Layout.SQUARE;

    /**
     * Cleared together with adView by onExpired; showAd refuses to show while either one is null.
     */
    public INativeAd nativeAd;
    public View adView;

    public AdMobNativeRectAd(ContextThemeWrapper context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(context, settings, placement, position);
    }

    @Override
    public boolean showAd(ActivityOrFragment activityOrFragment, ViewGroup adContainer) {
        Context context = this.context;
        // Returns false when nothing is ready; every other path, including a caught exception,
        // returns true.
        if (nativeAd == null || adView == null || !hasShown()) return false;
        try {
            // A View can have only one parent, so an adView still inside another container is
            // detached first, and scheduleLoad(true) is called before it is added here.
            if (Utils.removeFromParent(adView)) {
                scheduleLoad(true);
            }
            // prepare runs before addView, so the ad's assets are bound into the view, using the
            // new container's context, before it joins the hierarchy.
            nativeAd.prepare(adContainer.getContext(), adView);
            adContainer.addView(adView);
            onLoaded(activityOrFragment);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
        }
        return true;
    }

    @Override
    public void onExpired() {
        // With no ad held there is nothing to tear down, and adView is left as it is.
        if (nativeAd == null) return;
        boolean result = false;
        try {
            // result records whether adView was actually attached somewhere; scheduleLoad(false)
            // is called only in that case, after the fields are cleared.
            result = Utils.removeFromParent(adView);
            nativeAd.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Both fields are cleared even if destroy threw, so onReset's nativeAd == null guard holds
        // afterwards.
        adView = null;
        nativeAd = null;
        if (result) {
            scheduleLoad(false);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReset() {
        Context context = this.context;
        // Loading is skipped while an ad is held, once hasShown() is true, or after failed is set.
        if (nativeAd != null || hasShown() || failed) return;
        try {
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // No request is made until the user's consent allows ads
            AdRequest adRequest = GDPRChecker.getInstance(context).consentInformation.canRequestAds()
                    ? requestBuilder.build() : null;
            // Returning here skips both onLoadFailed and super.onReset, so missing consent is not
            // counted as a load failure.
            if (null == adRequest)
                return;
            // The loaded native ad is delivered to AdMobNativeRectListener; the AdListener below
            // only reports clicks, failures and opens.
            AdLoader.Builder builder = new AdLoader.Builder(context, settings.unitId)
                    .forNativeAd(new AdMobNativeRectListener(this))
            .withAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    handleClick();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    AdMobUtils.logLoadError(TAG, settings.unitId, "NativeAd Rect", loadAdError);

                    // Code and message come from the LoadAdError when one is given; a null error
                    // passes null for both to onLoadFailed.
                    Pair<Integer, String> errorInfo = loadAdError != null ? KtUtilsKt.getLoadErrorInfo(loadAdError) : null;
                    onLoadFailed(errorInfo != null ? errorInfo.getFirst() : null,
                            errorInfo != null ? errorInfo.getSecond() : null);
                }

                @Override
                public void onAdOpened() {
                    String screenName = AdMobNativeRectAd.this.screenName;
                    // The unit id is logged as the network name for the open event.
                    String networkName = getUnitId();
                    AnalyticsEvent.logAdsOpened(context, screenName, networkName,
                            placement, position, source, target);
                }
            });
            NativeAdOptions.Builder nativeAdOptions = new NativeAdOptions
                    .Builder();
            // AdChoices goes to the top trailing corner: top-left under a right-to-left layout,
            // top-right otherwise.
            nativeAdOptions.setAdChoicesPlacement(
                    context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                            ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT);
            // The loader is built and its request started in one chain; the loader itself is not
            // kept.
            builder.withNativeAdOptions(nativeAdOptions.build()).build().loadAd(adRequest);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            // A setup error thrown here marks the load as failed and returns before super.onReset.
            onLoadFailed(null, e.getMessage());
            return;
        }
        // super.onReset runs only after a request has been started.
        super.onReset();
    }

    @Override
    public void releaseView(ViewGroup adContainer) {
        // Detaches only while adView is still in this exact container, so a view already moved to
        // another host is left there.
        if (adView != null && adView.getParent() == adContainer) {
            if (Utils.removeFromParent(adView)) {
                scheduleLoad(false);
            }
        }
    }
}
