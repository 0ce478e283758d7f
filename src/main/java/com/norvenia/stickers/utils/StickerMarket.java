/*
 * Supplied by the Application so a sticker group package can be opened through an intent it
 * builds.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.Intent;

public interface StickerMarket {

    public Intent getStickerIntent(Context context, String apkGroupName);
}
