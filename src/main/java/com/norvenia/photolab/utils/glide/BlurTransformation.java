/*
 * transform draws the source into a pooled ARGB_8888 bitmap of the same size, ignoring outWidth
 * and outHeight, and then blurs that copy in place. updateDiskCacheKey, equals and hashCode depend
 * only on the class and the radius, so two instances with the same radius share cached results.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.norvenia.stickers.utils.BlurHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Blurs a copy of the bitmap with the given radius in pixels.
 */
public class BlurTransformation extends BitmapTransformation {
    public static final int DEFAULT_RADIUS = 25;
    public static final int MEDIUM = 12;
    /**
     * The heavy blur behind the placeholder of an ad that is not shown.
     */
    public static final int DUMMY_RADIUS = 50;

    public static final byte[] idBytes = "BlurTransformation.com.norvenia.photolab.utils.glide".getBytes(Key.CHARSET);

    public final int radius;

    public BlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // ARGB_8888 whatever the source's config, so drawing converts it; the source itself stays
        // unchanged.
        Bitmap target = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(toTransform, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Detaches the target from the canvas before the blur works on its pixels.
        canvas.setBitmap(null);
        BlurHelper.blur(target, radius);
        return target;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // The radius as four big-endian bytes, e.g. 25 gives 00 00 00 19, so each radius gets its
        // own disk cache key.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return 31 * BlurTransformation.class.hashCode() + radius;
    }
}
