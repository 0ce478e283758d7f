// Stand-in for com.bytedance.sdk.open.tiktok.base.VideoObject (TikTok OpenSDK, not served by any registry).
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

/** Videos to share, as content or file uris. */
public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
