/*
 * Outlines a rectangle in one solid color parsed from a color string, using three nested strokes
 * so the edge fades outward.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.norvenia.stickers.models.StickerKind;

public class ColorFrameDrawable extends FrameDrawable {

    /**
     * ARGB value; stays 0, fully transparent, when the string cannot be parsed or the constructor
     * without a string is used.
     */
    public int color = 0;
    /**
     * Fixed padding of 3 on each side; getPadding returns this same Rect instance on every call.
     */
    public final Rect padding = new Rect(3, 3, 3, 3);

    public ColorFrameDrawable(Context context, Frame frame, String color) {
        this(context, frame);

        try {
            this.color = Color.parseColor(color);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public ColorFrameDrawable(Context context, Frame frame) {
        super(context, frame);

        // Stroke style makes drawRect outline the rect instead of filling it.
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void drawScaled(Canvas canvas, Matrix matrix, Matrix matrix2, PointF destTopLeft) {
        int color = this.color;

        // Widest stroke first: the alpha byte is ANDed with 0x11, then 0xAA, then 0xFF, so the
        // 5-pixel stroke is faintest and the 1-pixel line keeps the color's own alpha.
        paint.setColor(color & 0x11FFFFFF);
        paint.setStrokeWidth(5);
        canvas.drawRect(getRectCopy(), paint);
        paint.setColor(color & 0xAAFFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawRect(getRectCopy(), paint);
        paint.setColor(color & 0xFFFFFFFF);
        paint.setStrokeWidth(1);
        canvas.drawRect(getRectCopy(), paint);
    }

    @Override
    public void drawInBounds(Canvas canvas, RectF bounds) {
        int color = this.color;

        // Same three strokes as drawScaled, drawn into the given bounds.
        paint.setColor(color & 0x11FFFFFF);
        paint.setStrokeWidth(5);
        canvas.drawRect(bounds, paint);
        paint.setColor(color & 0xAAFFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawRect(bounds, paint);
        paint.setColor(color & 0xFFFFFFFF);
        paint.setStrokeWidth(1);
        canvas.drawRect(bounds, paint);
    }

    @Override
    public Rect getPadding() {
        return this.padding;
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.Image;
    }
}
