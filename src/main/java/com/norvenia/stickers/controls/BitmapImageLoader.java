/*
 * Adapts an already decoded Bitmap to IAsyncImageLoader: load ignores the Uri's source and the
 * sticker, and hands the held bitmap to the callback within the same call.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

class BitmapImageLoader implements IAsyncImageLoader {
    public final Bitmap bitmap;

    public BitmapImageLoader(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final void load(Uri uri, StickerDrawable sticker, OnLoaded callback) {
        callback.onBitmapLoaded(uri, this.bitmap);
    }
}
