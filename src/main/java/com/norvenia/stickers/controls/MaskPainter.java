/*
 * Draws and renders an editable selection mask made of an optional base bitmap plus recorded brush
 * and eraser strokes. drawSticker paints the mask onto the document canvas inside one offscreen
 * layer, and isLocked decides the look. When unlocked, strokes appear half-transparent in colour.
 * When locked, a checker pattern is shown with the selected area cut away. renderMask replays the
 * same base bitmap and strokes as white on black into a bitmap the size of the mask. Both paths
 * set up each stroke through configurePaint and reuse the scratch path and matrices inherited from
 * the base painter.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Iterator;

public class MaskPainter extends AbsStickersPainter implements Parcelable {
    /**
     * Unparceling goes through MaskPainterCreator, which builds a fresh painter and restores the
     * base painter state into it.
     */
    public static final Parcelable.ClassLoaderCreator<MaskPainter> CREATOR = new MaskPainterCreator();
    public final Matrix actionMatrix = new Matrix();
    /**
     * Base mask, stretched over the painter's unit square; a null or recycled bitmap is skipped
     * when drawing.
     */
    public Bitmap mask;
    /**
     * Used for eraser strokes, so they remove pixels from the offscreen layer rather than
     * painting.
     */
    public final PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Used in locked mode to remove the checker wherever the mask bitmap is opaque.
     */
    public final PorterDuffXfermode dstOutXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    public final Paint strokePaint;
    public final Paint fillPaint;
    public final Paint backgroundPaint;
    public final Paint checkerStrokePaint;

    public MaskPainter() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFE1800);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(0xFFFE1800);
        fillPaint.setXfermode(null);

        // A 2x2 checker of two greys in diagonal cells, scaled below into one tile of the
        // background pattern.
        final Bitmap checker = Bitmap.createBitmap(new int[]{0xffcbcbcb, 0xfffdfdfd, 0xfffdfdfd, 0xffcbcbcb}, 0, 2,
                2, 2, Bitmap.Config.ARGB_8888);
        int ms = UtilsCommon.dpToPx(20);
        // Rounds the tile size down to an even number so nearest-neighbour scaling gives four
        // equal cells, e.g. 45 px becomes 44 px with 22 px cells.
        ms = ms - ms % 2;
        Bitmap scaledChecker = Bitmap.createScaledBitmap(checker, ms, ms, false);
        checker.recycle();

        final BitmapShader shader = new BitmapShader(scaledChecker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        backgroundPaint = new Paint();
        backgroundPaint.setShader(shader);

        // Copies the stroke style, joins, caps and colour, then adds the repeating checker, so
        // locked-mode eraser strokes paint the pattern back.
        checkerStrokePaint = new Paint(strokePaint);
        checkerStrokePaint.setShader(shader);
    }

    /**
     * @param originalCanvas        the canvas with identity matrix = the document size
     * @param painterMatrix         <painter.relative coordinates> -> <document coordinates>
     * @param originalCanvasToPhoto from <document coordinates> to <photo view coordinates>
     */
    @Override
    public final void drawSticker(Canvas originalCanvas, Matrix painterMatrix, Matrix originalCanvasToPhoto) {
        final float canvasDocumentScale = getScale(painterMatrix);

        // One layer over the whole canvas keeps CLEAR and DST_OUT from touching the photo below;
        // it is composited at full alpha when locked and at 0x80 otherwise.
        final int saveLayerAlpha = originalCanvas.saveLayerAlpha(0, 0, originalCanvas.getWidth(), originalCanvas.getHeight(),
                isLocked ? 0xFF : 0x80, Canvas.ALL_SAVE_FLAG);

        if (isLocked) {
            originalCanvas.drawPaint(backgroundPaint);
        }

        if (mask != null && !mask.isRecycled()) {
            RectF r = tmpRectF;
            r.set(0, 0, 1, 1);
            // Painter coordinates are a unit square, so mapping 0..1 through painterMatrix gives
            // the mask's destination on the document.
            painterMatrix.mapRect(r);

            fillPaint.setXfermode(isLocked ? dstOutXfermode : null);

            originalCanvas.drawBitmap(mask, null, r, fillPaint);
        }

        Iterator<Action> iterator = actions.iterator();
        Paint paintInUse;
        while (iterator.hasNext()) {
            Action action = iterator.next();
            // The eraser flag is inverted when locked: unlocked brush strokes draw colour and
            // eraser strokes clear, while locked brush strokes clear the checker and eraser
            // strokes redraw it through checkerStrokePaint.
            paintInUse = (isLocked && action.isEraser) ? checkerStrokePaint : strokePaint;
            configurePaint(paintInUse, isLocked != action.isEraser, action.baseSize, action.offset, canvasDocumentScale);

            action.drawUpTo(originalCanvas, painterMatrix, paintInUse, path, actionMatrix, 1, 1, null);
        }

        // Filled only after all recorded actions are drawn, because drawUpTo also uses path as
        // scratch space.
        currentPath.transform(painterMatrix, path);

        paintInUse = (isLocked && isEraser) ? checkerStrokePaint : strokePaint;
        // The live stroke passes an offset of 0, so it is never blurred.
        configurePaint(paintInUse, isLocked != isEraser, strokeWidth, 0, canvasDocumentScale);

        originalCanvas.drawPath(path, paintInUse);

        originalCanvas.restoreToCount(saveLayerAlpha);
    }

    public final Bitmap renderMask(Bitmap output, Canvas output_canvas) {
        // Without a base mask there is no size to render at, so the result is null.
        if (mask == null) return null;
        int width = mask.getWidth();
        int height = mask.getHeight();

        // Converts document-unit sizes to mask pixels, e.g. a 1000x800 mask with a minSide of 400
        // gives 2, so a baseSize of 10 strokes 20 px wide.
        final float canvasDocumentScale = (float) Math.min(width, height) / DisplayDimension.minSide;
        final float widthF = width;
        final float heightF = height;
        final float identityScale = widthF / heightF;

        final Canvas canvas;
        final Bitmap bitmap;
        // A new black RGB_565 bitmap is made unless both output and its canvas are given; then
        // drawing goes onto that canvas and output is returned as is, so the two must belong
        // together.
        if (output_canvas == null || output == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.eraseColor(Color.BLACK);
            canvas = new Canvas(bitmap);
        } else {
            bitmap = output;
            canvas = output_canvas;
        }

        // This local white paint shadows the strokePaint field, leaving the on-screen paint
        // untouched.
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        if (mask != null && !mask.isRecycled()) {
            Rect r = tmpRect;
            r.set(0, 0, width, height);
            canvas.drawBitmap(mask, null, r, strokePaint);
        }

        Matrix matrix = new Matrix();
        matrix.setScale(widthF, heightF);

        for (Action action : actions) {
            // No lock inversion here: brush strokes paint white and eraser strokes use CLEAR.
            configurePaint(strokePaint, action.isEraser, action.baseSize, action.offset, canvasDocumentScale);
            action.drawUpTo(canvas, matrix, strokePaint, path, actionMatrix, identityScale, 1, null);
        }

        return bitmap;
    }

    /**
     * Every call resets blur, width and transfer mode, so no setting carries over from the
     * previous stroke on a shared Paint.
     */
    public final void configurePaint(Paint paint, boolean eraser, float baseSize, float offset, float scale) {
        // Document units are scaled into pixels, e.g. an offset of 3 at scale 2 gives a 6 px blur
        // radius.
        float offsetPx = offset * scale;
        float baseSizePx = baseSize * scale;
        // BlurMaskFilter needs a positive radius, so zero or negative offsets give a hard edge.
        if (offsetPx <= 0) {
            paint.setMaskFilter(null);
        } else {
            // the blur filter is cached for the last used radius
            if (this.scale != offsetPx) {
                this.scale = offsetPx;
                blurMaskFilter = new BlurMaskFilter(offsetPx, BlurMaskFilter.Blur.NORMAL);
            }
            paint.setMaskFilter(blurMaskFilter);
        }
        paint.setStrokeWidth(baseSizePx);

        paint.setXfermode(eraser ? clearXfermode : null);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes only the base painter's state, which the creator reads back with
        // restoreFromParcel.
        super.writeToParcel(dest, flags);
    }
}
