/*
 * Callback contract for loading a sticker image from a URI: load receives the StickerDrawable and
 * an OnLoaded listener, which is told of a bitmap, a drawable tagged with its URI, or a failure.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.controls.StickerDrawable;

public interface IAsyncImageLoader {

    interface OnLoaded {

        boolean onBitmapLoading(Uri uri, Bitmap bitmap);

        void onBitmapLoaded(Uri uri, Bitmap bitmap);

        void onDrawableLoaded(Drawable drawable, Uri tag);

        void onLoadFailed();
    }

    void load(Uri uri, StickerDrawable stickerDrawable, OnLoaded listener);

}
