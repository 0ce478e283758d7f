/*
 * Draws a decorative border around a rectangle using tiled edge bitmaps, corner bitmaps and an
 * optional pattern, all supplied asynchronously by a FrameSource built from the frame name. draw
 * maps the target rectangle into a larger coordinate space whose size depends on ratio and on the
 * rectangle's shorter side. It then shrinks the canvas back, so bitmaps drawn at their native
 * pixel size come out scaled to the rectangle. The pattern is painted first, then the four edge
 * strips through drawTiled, then the corners, so the corners sit on top of the strip ends. Parts
 * whose bitmaps have not arrived yet are skipped.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norvenia.stickers.utils.IAsyncImageLoader;

public class CollageFrame {

    /**
     * Paint for the four corner bitmaps; its alpha is reset from alpha on every draw.
     */
    public final Paint paint = new Paint();

    /**
     * Interpolates from minRatio at 0 to maxRatio at 1; a larger value gives a smaller scale in
     * draw, so the frame bitmaps appear larger on screen.
     */
    public float ratio = 0.5f;
    /**
     * Applied to every paint at draw time, including the FrameSource paints passed to drawTiled.
     */
    public int alpha = 255;

    public final String name;
    public final float minRatio;
    public final float maxRatio;

    public final FrameSource source;

    /**
     * Reused and overwritten on each draw call.
     */
    public final RectF scaledRect = new RectF();
    public final Matrix scaleMatrix = new Matrix();
    private final RectF patternRect = new RectF();

    public CollageFrame(Context context, String name, IAsyncImageLoader loader) {
        this.name = name;
        this.source = new FrameSource(context, name, loader);

        // Names other than frame8 and frame13 share a maximum of 11, and any name not matched here
        // uses a minimum of 3.53.
        this.minRatio = "frame8".equals(name) || "frame13".equals(name) ? 2.7f : "frame15".equals(name) ? 6.435f : "frame19".equals(name) ? 5.19f : 3.53f;
        this.maxRatio = ("frame8".equals(name) || "frame13".equals(name)) ? 7.68f : 11;
    }

    public void draw(Canvas canvas, RectF originRect) {
        if (source == null) return;

        canvas.save();

        scaledRect.set(originRect);

        final float currentRatio = ratio * (maxRatio - minRatio) + minRatio;
        // With ratio 0.5 and the default bounds, currentRatio is 0.5 * 7.47 + 3.53 = 7.265; for a
        // 1000 x 800 rect, scale is 10000 / 800 / 7.265 ≈ 1.72, so each bitmap pixel covers about
        // 0.58 screen pixels and tracks the shorter side.
        final float scale = 10000f / Math.min(scaledRect.width(), scaledRect.height()) / currentRatio;

        scaleMatrix.reset();
        scaleMatrix.setScale(scale, scale);
        // mapRect scales about the origin, so left and top grow too; the inverse canvas scale
        // below maps the enlarged rect exactly back onto originRect.
        scaleMatrix.mapRect(scaledRect);

        //use scale to previous dimension
        canvas.scale(1f / scale, 1f / scale);

        paint.setAlpha(alpha);

        if (source.patternBitmap != null) {
            patternRect.set(scaledRect);
            // Inset by half the stroke width, because a stroke is centred on the rect edge; this
            // keeps the pattern band inside scaledRect.
            patternRect.inset(source.patternBitmap.getWidth() / 2f, source.patternBitmap.getWidth() / 2f);
            source.patternPaint.setAlpha(alpha);
            canvas.drawRect(patternRect, source.patternPaint);
        }

        if (source.leftBitmap != null) {
            // The left strip runs between the left corner bitmaps instead of under them, and
            // reaches the rect edge on any side whose corner is missing.
            final float minY = scaledRect.top + (source.topLeftBitmap != null ? source.topLeftBitmap.getHeight() : 0);
            final float maxY = scaledRect.bottom - (source.bottomLeftBitmap != null ? source.bottomLeftBitmap.getHeight() : 0);
            drawTiled(canvas, scaledRect.left, minY, scaledRect.left + source.leftBitmap.getWidth(), maxY, source.leftPaint);
        }

        if (source.rightBitmap != null) {
            final float minY = scaledRect.top + (source.topRightBitmap != null ? source.topRightBitmap.getHeight() : 0);
            final float maxY = scaledRect.bottom - (source.bottomRightBitmap != null ? source.bottomRightBitmap.getHeight() : 0);
            drawTiled(canvas, scaledRect.right - source.rightBitmap.getWidth(), minY, scaledRect.right, maxY, source.rightPaint);
        }

        if (source.topBitmap != null) {
            final float minX = scaledRect.left + (source.topLeftBitmap != null ? source.topLeftBitmap.getWidth() : 0);
            final float maxX = scaledRect.right - (source.topRightBitmap != null ? source.topRightBitmap.getWidth() : 0);
            drawTiled(canvas, minX, scaledRect.top, maxX, scaledRect.top + source.topBitmap.getHeight(), source.topPaint);
        }

        if (source.bottomBitmap != null) {
            final float minX = scaledRect.left + (source.bottomLeftBitmap != null ? source.bottomLeftBitmap.getWidth() : 0);
            final float maxX = scaledRect.right - (source.bottomRightBitmap != null ? source.bottomRightBitmap.getWidth() : 0);
            drawTiled(canvas, minX, scaledRect.bottom - source.bottomBitmap.getHeight(), maxX, scaledRect.bottom, source.bottomPaint);
        }

        // Corners are drawn after the strips so they cover the strip ends.
        if (source.topLeftBitmap != null) {
            canvas.drawBitmap(source.topLeftBitmap, scaledRect.left, scaledRect.top, paint);
        }

        if (source.topRightBitmap != null) {
            canvas.drawBitmap(source.topRightBitmap, scaledRect.right - source.topRightBitmap.getWidth(), scaledRect.top, paint);
        }

        if (source.bottomLeftBitmap != null) {
            canvas.drawBitmap(source.bottomLeftBitmap, scaledRect.left, scaledRect.bottom - source.bottomLeftBitmap.getHeight(), paint);
        }

        if (source.bottomRightBitmap != null) {
            canvas.drawBitmap(source.bottomRightBitmap, scaledRect.right - source.bottomRightBitmap.getWidth(), scaledRect.bottom - source.bottomRightBitmap.getHeight(), paint);
        }

        canvas.restore();
    }

    /**
     * Fills a strip with a shader paint whose bitmap repeats along the strip, first trimming the
     * strip to whole tiles and scaling the canvas so those tiles stretch over the full length. The
     * canvas is changed and then reversed by hand, leaving the caller's transform as it was. The
     * axis to trim is chosen by comparing paint with the FrameSource paints; any other paint is
     * drawn unscaled.
     */
    public void drawTiled(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        float maxW = right - left;
        float maxH = bottom - top;
        // Strips of one pixel or less return before any canvas change, so nothing needs undoing.
        if (maxW <= 1f || maxH <= 1f) return;

        // Translating moves the shader's tile grid to start at the strip's corner instead of the
        // canvas origin.
        canvas.translate(left, top);

        paint.setAlpha(alpha);

        float scaleW = 1;
        float scaleH = 1;

        // Cut off the partial tile and stretch the strip so it ends on a whole tile
        if (paint == source.leftPaint) {
            float rest = maxH % source.leftBitmap.getHeight();
            // rest equals maxH only when the strip is shorter than one tile; the strip is then
            // kept whole instead of being cut to zero.
            if (rest / maxH == 1.0) {
                rest = 0;
            }
            // Example: a strip 250 high with 100 high tiles gives rest 50, scaleH 0.8 and maxH
            // 200, and scaling by 1 / 0.8 stretches the two whole tiles back to 250.
            scaleH = 1f - rest / maxH;
            maxH -= rest;
        } else if (paint == source.topPaint) {
            float rest = maxW % source.topBitmap.getWidth();
            if (rest / maxW == 1.0) {
                rest = 0;
            }
            scaleW = 1f - rest / maxW;
            maxW -= rest;
        } else if (paint == source.rightPaint) {
            float rest = maxH % source.rightBitmap.getHeight();
            if (rest / maxH == 1.0) {
                rest = 0;
            }
            scaleH = 1f - rest / maxH;
            maxH -= rest;
        } else if (paint == source.bottomPaint) {
            float rest = maxW % source.bottomBitmap.getWidth();
            if (rest / maxW == 1.0) {
                rest = 0;
            }
            scaleW = 1f - rest / maxW;
            maxW -= rest;
        }

        canvas.scale(1f / scaleW, 1f / scaleH);

        canvas.drawRect(0, 0, maxW, maxH, paint);

        // Reverses the scale, then the translation, in the opposite order to how they were
        // applied.
        canvas.scale(scaleW, scaleH);

        canvas.translate(-left, -top);
    }
}
