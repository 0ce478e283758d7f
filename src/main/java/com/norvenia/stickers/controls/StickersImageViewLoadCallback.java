/*
 * Feeds the result of an image load back into a StickersImageView: each outcome first clears the
 * view's loadingUri, then sets a bitmap, a drawable or, on failure, null as the view's image. A
 * recycled bitmap is rejected with an IllegalStateException whose message names the view's
 * imageUri rather than the loaded uri. onBitmapLoading returns false.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

class StickersImageViewLoadCallback implements IAsyncImageLoader.OnLoaded {
    public final StickersImageView view;

    public StickersImageViewLoadCallback(StickersImageView view) {
        this.view = view;
    }

    @Override
    public final boolean onBitmapLoading(Uri uri, Bitmap result) {
        return false;
    }

    @Override
    public final void onBitmapLoaded(Uri uri, Bitmap result) {
        view.loadingUri = null;
        if (result.isRecycled()) {
            throw new IllegalStateException(StickersImageView.TAG + " Bitmap (" + view.imageUri.toString() + ") is recycled!");
        } else {
            view.setImageBitmap(result);
        }
    }

    @Override
    public final void onDrawableLoaded(Drawable result, Uri uri) {
        view.loadingUri = null;
        view.setImageDrawable(result);
    }

    @Override
    public final void onLoadFailed() {
        view.loadingUri = null;
        view.setImageDrawable(null);
    }
}
