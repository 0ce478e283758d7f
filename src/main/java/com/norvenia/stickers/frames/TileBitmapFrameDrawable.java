/*
 * Draws a frame as a stroked rectangle whose paint repeats a bitmap tile in both directions. The
 * constructor decodes the bitmap and sets up the repeating shader and a stroke as wide as the
 * tile. drawScaled rescales the canvas and the target rect so the pattern keeps a density-based
 * size under the frame's scale, then passes the rect to drawInBounds, which strokes it.
 */
package com.norvenia.stickers.frames;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

public class TileBitmapFrameDrawable extends FrameDrawable {

    public Bitmap tileBitmap;

    /**
     * Replaced in the constructor by the converted value capped at the bitmap's larger side; stays
     * 20 if decoding fails.
     */
    public int tileSize = 20;

    public final RectF scaledBounds = new RectF();
    public final Matrix scaleMatrix = new Matrix();
    public final Rect tempPadding = new Rect();

    public TileBitmapFrameDrawable(final Context context, Frame frame, int resId) {
        super(context, frame);
        final Resources res = this.context.getResources();
        tileBitmap = BitmapFactory.decodeResource(res, resId);

        // Without a usable bitmap the paint gets no shader or stroke setup.
        if (tileBitmap == null || tileBitmap.isRecycled()) return;

        tileSize = Math.min(Math.max(tileBitmap.getWidth(), tileBitmap.getHeight()), UtilsCommon.dpToPx(tileSize));

        BitmapShader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        // STROKE makes drawRect paint only a band of tileSize width along the rect's edges.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(false);
        paint.setStrokeWidth(tileSize);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void drawScaled(Canvas canvas, Matrix drawMatrix, Matrix invMatrix, PointF frameScale) {
        final float sx = 1f / frameScale.x;
        final float sy = 1f / frameScale.y;
        // With density 2 and frameScale (0.5, 0.25): sx = 2, sy = 4, patternScale = 2, so resultSx
        // = 1 and resultSy = 2.
        float patternScale = Math.max(sx, sy) / DisplayDimension.density;

        final float resultSx = sx / patternScale;
        final float resultSy = sy / patternScale;

        Matrix matrix = this.scaleMatrix;
        matrix.reset();
        // The canvas is scaled by the inverse of the bounds mapping below, so the rect lands where
        // rect is while the stroke and shader shrink by resultSx and resultSy.
        matrix.preScale(1f / resultSx, 1f / resultSy);
        canvas.save();
        canvas.concat(matrix);

        RectF bounds = this.scaledBounds;
        bounds.set(rect);

        matrix.reset();
        matrix.postScale(resultSx, resultSy);
        matrix.mapRect(bounds);

        drawInBounds(canvas, bounds);
        canvas.restore();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void drawInBounds(Canvas canvas, RectF srcBounds) {
        final boolean hwAccel = canvas.isHardwareAccelerated();
        // Anti-aliasing follows hardware acceleration on every draw, overriding the constructor's
        // false.
        paint.setAntiAlias(hwAccel);
        canvas.drawRect(srcBounds, paint);
    }

    @Override
    public final Rect getPadding() {
        int tileSize = this.tileSize;
        // The stroke width is reported as padding on each side, in a shared Rect that each call
        // overwrites.
        tempPadding.set(tileSize, tileSize, tileSize, tileSize);
        return tempPadding;
    }
}
