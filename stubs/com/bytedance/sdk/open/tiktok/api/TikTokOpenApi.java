// Stand-in for com.bytedance.sdk.open.tiktok.api.TikTokOpenApi (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok.api;

import com.bytedance.sdk.open.tiktok.share.Share;

public interface TikTokOpenApi {
    /** Returns whether the request was handed to the TikTok app. */
    boolean share(Share.Request request);
}
