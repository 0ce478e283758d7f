/*
 * Bitmap transformation that renders a source image into a result of fixed size through an
 * original-to-result matrix, optionally cropping the source first. transform maps bitmap pixels to
 * original-image coordinates and then through the matrix, drawing over a white background. When a
 * result crop is present, it draws over a blurred, stretched copy of the cropped source instead.
 * equals, hashCode and the disk cache key all use the matrix model, the output size and the blur
 * flag, so Glide caches one result per combination.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;
import com.norvenia.photolab.models.OriginalToResultMatrix;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class MatrixTransformation extends BitmapTransformation
{
    public static final byte[] idBytes = "MatrixTransformation.com.norvenia.photolab.utils".getBytes(Key.CHARSET);

    public final OriginalToResultMatrix originalToResult;
    public final Size size;
    public final boolean blurEnabled;

    /**
     * Built once from the model's values. transform combines it with a scale that depends on each
     * bitmap.
     */
    public final Matrix matrix;

    public MatrixTransformation(OriginalToResultMatrix matrix, Size size)
    {
        this.originalToResult = matrix;
        this.size = size;
        // Always true here, yet it still takes part in equals, hashCode and the cache key.
        this.blurEnabled = true;
        this.matrix = new Matrix();
        this.matrix.setValues(this.originalToResult.getMatrix());
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
    {
        messageDigest.update(idBytes);

        // A missing crop writes flag 0 and four zeros. It therefore never gets the same key as a
        // present crop of all zeros, which writes flag 1.
        float[] vals = originalToResult.getMatrix();
        RectF crop = originalToResult.getOriginalCrop();
        // 80 bytes: five ints (width, height, blur flag, original-crop flag, result-crop flag = 20)
        // plus fifteen floats (nine matrix, original width/height, four crop edges = 60).
        // Adding a field needs a larger buffer, or put overflows.
        messageDigest.update(ByteBuffer.allocate(60 + 20)
                .putInt(size.getWidth())
                .putInt(size.getHeight())
                .putInt(blurEnabled ? 1 : 0)
                .putFloat(vals[0])
                .putFloat(vals[1])
                .putFloat(vals[2])
                .putFloat(vals[3])
                .putFloat(vals[4])
                .putFloat(vals[5])
                .putFloat(vals[6])
                .putFloat(vals[7])
                .putFloat(vals[8])
                .putFloat((float) originalToResult.getOriginalW())
                .putFloat((float) originalToResult.getOriginalH())
                .putInt(crop != null ? 1 : 0)
                .putFloat(crop != null ? crop.left : 0f)
                .putFloat(crop != null ? crop.top : 0f)
                .putFloat(crop != null ? crop.right : 0f)
                .putFloat(crop != null ? crop.bottom : 0f)
                .putInt(originalToResult.getResultCrop() != null ? 1 : 0)
                .array());
    }

    /**
     * The two requested size arguments are ignored. The output always takes its width and height
     * from size.
     */
    @Override
    public Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int i, int i1)
    {
        final int destWidth = size.getWidth();
        final int destHeight = size.getHeight();

        RectF relative = originalToResult.getOriginalCrop();
        Rect source;
        if (relative == null) {
            source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // Crop edges are fractions of the bitmap. Left and top round down and right and bottom
            // round up, so partly covered pixels stay in: left 0.25 and right 0.75 on a 101-pixel
            // width give 25 and 76.
            source = new Rect(
                    (int) Math.floor(relative.left * bitmap.getWidth()),
                    (int) Math.floor(relative.top * bitmap.getHeight()),
                    (int) Math.ceil(relative.right * bitmap.getWidth()),
                    (int) Math.ceil(relative.bottom * bitmap.getHeight())
            );
        }

        final Bitmap target = bitmapPool.get(destWidth, destHeight,
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.WHITE);

        if(originalToResult.getResultCrop() != null && blurEnabled) {
            // Shrinks the image so that its smaller side is 100 pixels before blurring. A 400x300
            // target gives scale 3 and a 133x100 bitmap, which is blurred and then stretched back
            // over the whole target as a background.
            float scale = Math.min(destWidth / 100f, destHeight / 100f);
            int scaledWidth = (int) (destWidth / scale);
            int scaledHeight = (int) (destHeight / scale);

            Bitmap scaled = bitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas scaledCanvas = new Canvas(scaled);
            scaledCanvas.drawBitmap(bitmap, source, new RectF(0, 0, scaledWidth, scaledHeight), paint);
            // A failed blur is printed and skipped, leaving the unblurred scaled copy as the
            // background.
            try {
                BlurHelper.blur(scaled, 18);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            canvas.drawBitmap(scaled, null, new RectF(0, 0, destWidth, destHeight), paint);
        }

        Matrix matrix = new Matrix();
        // Bitmap coordinates are first scaled up to the original image size. For example, a
        // 500-pixel-wide bitmap of a 2000-pixel original scales x by 4; the stored matrix then
        // maps the coordinates into the result.
        matrix.preScale(
                (float) originalToResult.getOriginalW() / bitmap.getWidth(),
                (float) originalToResult.getOriginalH() / bitmap.getHeight()
        );
        matrix.postConcat(this.matrix);
        canvas.save();
        canvas.concat(matrix);
        // Using the same rect as source and destination keeps pixels at their own coordinates
        // before the matrix, so the crop only limits what is drawn. save and restore keep the
        // matrix from staying on the canvas.
        canvas.drawBitmap(bitmap, source, source, paint);
        canvas.restore();

        return target;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof MatrixTransformation) {
            final MatrixTransformation mt = (MatrixTransformation) obj;

            return UtilsCommon.equal(this.originalToResult, mt.originalToResult)
                    && UtilsCommon.equal(this.size, mt.size)
                    && this.blurEnabled == mt.blurEnabled;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        int result = Util.hashCode(originalToResult, 1);
        result = Util.hashCode(blurEnabled, result);
        result = Util.hashCode(size, result);
        return result;
    }
}
