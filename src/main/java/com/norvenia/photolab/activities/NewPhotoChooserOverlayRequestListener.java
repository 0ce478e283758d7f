/*
 * Records in a caller-owned AtomicBoolean whether the latest Glide bitmap load it is attached to
 * failed. The flag is set to true on a failed load and reset to false when a bitmap arrives. Both
 * callbacks return false, so Glide still applies its normal failure or success handling to the
 * target.
 */
package com.norvenia.photolab.activities;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.atomic.AtomicBoolean;

class NewPhotoChooserOverlayRequestListener implements RequestListener<Bitmap> {
    /**
     * Shared with the code that started the load, which reads it to learn the outcome.
     */
    public final AtomicBoolean failed;

    public NewPhotoChooserOverlayRequestListener(final AtomicBoolean failed) {
        this.failed = failed;
    }

    @Override
    public final boolean onLoadFailed(final GlideException ex, final Object model, final Target target, final boolean isFirstResource) {
        this.failed.set(true);
        return false;
    }

    @Override
    public final boolean onResourceReady(final Bitmap bitmap, final Object model, final Target target, final DataSource dataSource, final boolean isFirstResource) {
        this.failed.set(false);
        return false;
    }
}
