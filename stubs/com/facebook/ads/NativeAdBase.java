// Stand-in for com.facebook.ads.NativeAdBase (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * A native ad. There is no ad server here, so a load always ends in onError with NO_FILL and the
 * ad's assets stay empty.
 */
public abstract class NativeAdBase implements Ad {
    private final String placementId;

    protected NativeAdBase(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /**
     * Unlike the SDK, which asks its server for an ad, this stub only posts NO_FILL to the
     * listener on the main looper and never calls onAdLoaded.
     */
    public void loadAd(NativeLoadAdConfig config) {
        final NativeAdListener listener = config.listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, AdError.NO_FILL));
        }
    }

    /**
     * Each asset getter returns null, because this stub never loads an ad.
     */
    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public void unregisterView() {
    }

    @Override
    public void destroy() {
    }

    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    /** Size of an ad image. */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
