// Stand-in for com.bytedance.sdk.open.tiktok.TikTokOpenConfig (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok;

/** The app's TikTok client key. */
public class TikTokOpenConfig {
    public final String clientKey;

    public TikTokOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
