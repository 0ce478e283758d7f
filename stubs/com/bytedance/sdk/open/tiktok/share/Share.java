// Stand-in for com.bytedance.sdk.open.tiktok.share.Share (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok.share;

import com.bytedance.sdk.open.tiktok.base.MediaContent;

import java.util.ArrayList;

public final class Share {
    private Share() {
    }

    /** A share request: the media and the hashtags to prefill. */
    public static class Request {
        public MediaContent mMediaContent;
        public ArrayList<String> mHashTagList;
    }
}
