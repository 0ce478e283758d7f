// Stand-in for com.bytedance.sdk.open.tiktok.base.MediaContent (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok.base;

public class MediaContent {
    public VideoObject mMediaObject;
}
