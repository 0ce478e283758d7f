// Stand-in for com.facebook.ads.NativeAdsManager (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a batch of native ads. There is no ad server here: each load ends in onAdError with
 * NO_FILL and the manager holds no ads.
 */
public class NativeAdsManager {
    private final String placementId;
    private final int numAdsRequested;
    private final List<NativeAd> ads = new ArrayList<>();
    private int nextIndex;
    private boolean loaded;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onAdError(AdError.NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /** Cycles through the loaded ads; null when there are none. */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        NativeAd ad = ads.get(nextIndex % ads.size());
        nextIndex++;
        return ad;
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
