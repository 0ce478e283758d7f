/*
 * transform turns the crop fractions into pixels and clips them to the bitmap. It then builds one
 * matrix that moves the crop's centre to the origin, flips, rotates and moves it to the centre of
 * the output, and draws the source through it once into a pooled bitmap. The input comes back
 * unchanged when there is no edit or the clipped crop is under a pixel. updateDiskCacheKey, equals
 * and hashCode all cover cropNRotate and filter, so different edits get different cache entries.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.norvenia.photolab.models.CropNRotateBase;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Applies a user's crop (relative to the image, 0..1), rotation and flip to a bitmap. flip bit 2
 * mirrors horizontally, bit 1 vertically (as FlipAndRotateTransformation). filter smooths the scaled pixels.
 */
public class Crop extends BitmapTransformation {
    public static final byte[] idBytes = "Crop.com.norvenia.photolab.utils.glide".getBytes(Key.CHARSET);

    public final CropNRotateBase cropNRotate;
    public final boolean filter;

    public Crop(CropNRotateBase cropNRotate, boolean filter) {
        this.cropNRotate = cropNRotate;
        this.filter = filter;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        if (cropNRotate == null || cropNRotate.isEmpty()) {
            // No edit: the input bitmap is returned as it is.
            return bitmap;
        }
        RectF crop = cropNRotate.hasCrop() ? cropNRotate.cropRect : new RectF(0f, 0f, 1f, 1f);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For example, a crop from 0.25 to 0.75 on an 800 by 600 bitmap gives 200,150 to 600,450.
        RectF source = new RectF(crop.left * width, crop.top * height, crop.right * width, crop.bottom * height);
        // intersect clips source to the bitmap and returns false when they don't overlap; a crop
        // thinner than one pixel could round to a zero-sized target.
        if (!source.intersect(0f, 0f, width, height) || source.width() < 1f || source.height() < 1f) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        // The crop's centre goes to the origin so that the flip and rotation turn around it.
        matrix.postTranslate(-source.centerX(), -source.centerY());
        int flip = cropNRotate.flip;
        matrix.postScale((flip & 2) != 0 ? -1f : 1f, (flip & 1) != 0 ? -1f : 1f);
        // Brings any angle into 0..359, e.g. -90 gives -90 from %, then 270.
        int degrees = ((cropNRotate.rotateDegrees % 360) + 360) % 360;
        matrix.postRotate(degrees);
        // A quarter turn swaps the output sides, e.g. a 400 by 300 crop at 90 degrees gives 300 by
        // 400.
        boolean swap = degrees == 90 || degrees == 270;
        int destWidth = Math.round(swap ? source.height() : source.width());
        int destHeight = Math.round(swap ? source.width() : source.height());
        // Moves the origin to the output's centre, so the crop fills the target and pixels outside
        // it fall off the edges.
        matrix.postTranslate(destWidth / 2f, destHeight / 2f);

        Bitmap target = pool.get(destWidth, destHeight,
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        // Copies the source's alpha flag, so an opaque source stays marked opaque.
        target.setHasAlpha(bitmap.hasAlpha());
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(bitmap, matrix, new Paint(filter ? Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG : 0));
        canvas.setBitmap(null);
        return target;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Without a crop the key gets the full rectangle 0,0,1,1, the same one transform uses in
        // that case.
        RectF crop = cropNRotate != null && cropNRotate.hasCrop() ? cropNRotate.cropRect : null;
        // Seven fields of four bytes each: the four crop floats, then rotation, flip and filter.
        messageDigest.update(ByteBuffer.allocate(4 * 7)
                .putFloat(crop != null ? crop.left : 0f)
                .putFloat(crop != null ? crop.top : 0f)
                .putFloat(crop != null ? crop.right : 1f)
                .putFloat(crop != null ? crop.bottom : 1f)
                .putInt(cropNRotate != null ? cropNRotate.rotateDegrees : 0)
                .putInt(cropNRotate != null ? cropNRotate.flip : 0)
                .putInt(filter ? 1 : 0)
                .array());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Crop)) return false;
        Crop other = (Crop) o;
        return filter == other.filter && (cropNRotate == null ? other.cropNRotate == null : cropNRotate.equals(other.cropNRotate));
    }

    @Override
    public int hashCode() {
        return (cropNRotate != null ? cropNRotate.hashCode() : 0) * 31 + (filter ? 1 : 0) + 17;
    }
}
