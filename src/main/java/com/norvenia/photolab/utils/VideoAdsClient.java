/*
 * Loads one rewarded ad at a time through the Google Mobile Ads SDK and passes load, click, reward
 * and dismissal events to an optional VideoAdCallback. The constructor starts the first load.
 * loadAd checks consent, then uses lock and the loading flag to keep a single request in flight,
 * and the load callback stores the ad in rewardedAd. show presents that ad with this object as the
 * reward listener. rewardedAd is cleared once the ad is shown, dismissed or fails to show, and a
 * new load starts after a dismissal or show failure unless a reward was earned.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.Pair;

public class VideoAdsClient implements OnUserEarnedRewardListener {

    public static final String TAG = UtilsCommon.makeLogTag("VideoAdsClient");

    public interface VideoAdCallback {
        void onRewardedAdLoaded();

        void onRewardedAdFailedToLoad();

        void onUserEarnedReward();

        void onRewardedAdClicked();

        void onRewardedAdDismissed();
    }

    /**
     * Set by the caller after construction and may be null, in which case events are dropped. Each
     * handler copies it to a local before the null check, so it is read only once per event.
     */
    public VideoAdCallback callback;
    /**
     * Application context, so the client does not hold on to the Activity passed to the
     * constructor.
     */
    public final Context context;
    public final String adUnitId;
    /**
     * Set to true only by onUserEarnedReward and never cleared in this class, so after the first
     * reward, dismissals and show failures no longer start a reload.
     */
    public boolean userEarnedReward;
    /**
     * Null until a load succeeds, and null again from the moment the ad is shown; isAdLoaded
     * reports exactly this.
     */
    public RewardedAd rewardedAd;
    /**
     * True while a RewardedAd.load request is outstanding; read and written under lock.
     */
    public boolean loading;
    public final Object lock = new Object();

    public VideoAdsClient(Activity activity, String adUnitId) {
        this.context = activity.getApplicationContext();
        this.adUnitId = adUnitId;

        // The callback field is still null here, so events from a load that finishes before the
        // caller assigns it are not delivered.
        loadAd();
    }

    public final boolean isAdLoaded() {
        return rewardedAd != null;
    }

    /**
     * Shows the loaded ad; an earned reward comes back through onUserEarnedReward. Does nothing
     * while no ad is loaded.
     */
    public final void show(Activity activity) {
        RewardedAd ad = rewardedAd;
        if (ad != null) {
            ad.show(activity, this);
        }
    }

    public final void loadAd() {
        try {
            AdRequest.Builder builder = new AdRequest.Builder();
            // When consent does not allow ads, no request is made and the method returns before
            // touching loading, so a later call can try again.
            AdRequest request = GDPRChecker.getInstance(context).consentInformation.canRequestAds()
                    ? builder.build() : null;
            if (request == null) {
                return;
            }
            synchronized (lock) {
                // A call made while a request is pending returns here, which keeps one load
                // outstanding at a time.
                if (loading) {
                    return;
                }
                loading = true;
                try {
                AnalyticsEvent.logAdRequestSend(context, adUnitId);
                RewardedAd.load(context, adUnitId, request, new RewardedAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // The error code may be null; it is then passed on as null rather than as
                        // the text "null".
                        Pair<Integer, String> error = KtUtilsKt.getLoadErrorInfo(loadAdError);
                        AnalyticsEvent.logAdRequestDone(context, adUnitId, 0,
                                error.getFirst() == null ? null : Integer.toString(error.getFirst()),
                                error.getSecond(),
                                null, null);
                        AdMobUtils.logLoadError(TAG, adUnitId, "RewardedAd", loadAdError);
                        // Cleared on failure so that isAdLoaded stays false.
                        rewardedAd = null;
                        synchronized (lock) {
                            loading = false;
                        }
                        VideoAdsClient videoAdsClient = VideoAdsClient.this;
                        VideoAdsClient.VideoAdCallback callback = videoAdsClient.callback;
                        if (callback != null) {
                            callback.onRewardedAdFailedToLoad();
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                        if (responseInfo != null) {
                            responseInfo.getMediationAdapterClassName();
                        }
                        if (responseInfo != null) {
                            responseInfo.getResponseId();
                        }
                        // Stored before the content callback is attached and before listeners hear
                        // onRewardedAdLoaded, so show already works from inside that callback.
                        VideoAdsClient.this.rewardedAd = rewardedAd;

                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                VideoAdCallback callback = VideoAdsClient.this.callback;
                                if (callback != null) {
                                    callback.onRewardedAdClicked();
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                VideoAdsClient.this.rewardedAd = null;
                                VideoAdCallback callback = VideoAdsClient.this.callback;
                                if (callback != null) {
                                    callback.onRewardedAdDismissed();
                                }

                                // Reloads only while no reward has been earned.
                                if (!userEarnedReward) {
                                    loadAd();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                VideoAdsClient.this.rewardedAd = null;
                                if (!userEarnedReward) {
                                    loadAd();
                                }
                            }

                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as the ad appears, so isAdLoaded is false during
                                // display and show cannot present the same ad a second time.
                                VideoAdsClient.this.rewardedAd = null;
                            }
                        });

                        // loading is reset only after the ad is stored, so a loadAd call in
                        // between still sees the request as pending and returns.
                        synchronized (lock) {
                            loading = false;
                        }
                        VideoAdCallback callback = VideoAdsClient.this.callback;
                        if (callback != null) {
                            callback.onRewardedAdLoaded();
                        }
                    }
                });
                } catch (Throwable e) {
                    // Resets the flag when load throws synchronously; otherwise every later loadAd
                    // would return early. The rethrow reaches the outer handler.
                    loading = false;
                    throw e;
                }
            }
        } catch (Throwable e) {
            // Any failure, including the consent lookup, is reported and logged here instead of
            // reaching the caller.
            AnalyticsUtils.recordCrash(null, null, e);
            Log.e(TAG, "loadAd failed", e);
        }
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // Set before listeners are notified, so a dismissal that follows sees the reward and skips
        // the reload.
        userEarnedReward = true;
        VideoAdCallback callback = this.callback;
        if (callback != null) {
            callback.onUserEarnedReward();
        }
    }
}
