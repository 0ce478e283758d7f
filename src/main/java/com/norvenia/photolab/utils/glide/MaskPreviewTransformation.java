/*
 * Glide transformation that turns a bitmap into an alpha-only mask preview, using each pixel's
 * blue value as the mask alpha. All instances are equal and share one cache key, so Glide can
 * reuse results across them.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import android.content.Context;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class MaskPreviewTransformation implements Transformation<Bitmap> {

    public static final byte[] idBytes = "MaskPreviewTransformation.com.norvenia.photolab.utils".getBytes(Key.CHARSET);

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {

        BitmapPool pool = Glide.get(context).getBitmapPool();
        Bitmap source = resource.get();
        // ALPHA_8 keeps only the alpha channel, so only the last matrix row affects the result.
        // The output keeps the source size and ignores outWidth and outHeight.
        Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The last row sets output alpha to input blue. A pixel with blue 200 gets alpha 200,
        // whatever its red, green or original alpha.
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 1, 0, 0
        }));
        canvas.drawBitmap(source, 0, 0, paint);

        return BitmapResource.obtain(bitmap, pool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The same fixed bytes for every instance, which matches equals treating all instances as
        // one.
        messageDigest.update(idBytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MaskPreviewTransformation;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals, which treats every instance as equal.
        return -1052016084;
    }
}
