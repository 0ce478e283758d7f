// Stand-in for com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok;

import android.content.Context;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.share.Share;

/**
 * Creates the API that hands share requests to the TikTok app. The stand-in has no TikTok app to
 * hand them to, so share() returns false (not sent).
 */
public final class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;

    private TikTokOpenApiFactory() {
    }

    public static boolean init(TikTokOpenConfig openConfig) {
        config = openConfig;
        return openConfig != null;
    }

    public static TikTokOpenApi create(Context context) {
        return new TikTokOpenApi() {
            @Override
            public boolean share(Share.Request request) {
                return false;
            }
        };
    }
}
