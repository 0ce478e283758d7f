/*
 * Takes no parameters, so every instance is equal to every other, hashes to the class hash and
 * adds only idBytes to the disk cache key; Glide can therefore reuse a cached circle made by any
 * instance.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Crops the bitmap to the largest centred circle, transparent outside it.
 */
public class CircleTransform extends BitmapTransformation {
    public static final byte[] idBytes = "CircleTransform.com.norvenia.photolab.utils.glide".getBytes(Key.CHARSET);

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Scales and centre-crops into a square whose side is the smaller of outWidth and
        // outHeight, takes the result bitmap from pool and makes everything outside the circle
        // transparent.
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleTransform;
    }

    @Override
    public int hashCode() {
        return CircleTransform.class.hashCode();
    }
}
