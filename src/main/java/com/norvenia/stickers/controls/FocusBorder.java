/*
 * Draws the selection frame of a focused sticker and the round controls at its corners.
 * drawFocusBorder maps the rectangle's corners through the canvas matrix, then resets the canvas
 * to identity so the frame, circles and icons are drawn in screen pixels whatever the sticker's
 * scale or rotation. Each control goes through drawControl, which clips to a square around the
 * corner, fills it with a radial shadow via drawGlow, then draws the circle and the centered icon.
 * The matrix, corners and borderPath fields are scratch state overwritten on every call.
 */
package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

public class FocusBorder {
    /**
     * Near-black at partial alpha up to 30% of the radius, fading to fully transparent at the
     * edge, which gives a soft shadow.
     */
    public static final int[] GRADIENT_COLORS = {0x75010101, 0x75010101, 0x00010101};
    public static final float[] GRADIENT_POSITIONS = {.0f, .3f, 1.f};
    public final Drawable handleTopLeft, handleTopRight, handleBottomLeft, handleBottomRight;
    public final Paint strokePaint, fillPaint, tintPaint, innerGlowPaint, outerGlowPaint;
    /**
     * Holds the canvas matrix in drawFocusBorder and the gradient shift in drawGlow; the corners
     * are mapped before any glow is drawn, so the second use does not disturb the first.
     */
    public final Matrix matrix = new Matrix();
    public final RadialGradient innerGradient, outerGradient;
    public final float innerRadius, outerRadius, margin;
    public final RectF rect = new RectF();

    public FocusBorder(Resources res, @ColorInt int borderColor, @ColorInt int gridColor,
                       @ColorInt int tintColor, Drawable handleTopLeft, Drawable handleTopRight,
                       Drawable handleBottomLeft, Drawable handleBottomRight) {
        this.handleTopLeft = handleTopLeft;
        this.handleTopRight = handleTopRight;
        this.handleBottomLeft = handleBottomLeft;
        this.handleBottomRight = handleBottomRight;

        DisplayMetrics dm = res.getDisplayMetrics();
        // Sizes are in dp and converted once; at density 2 the stroke is 4 px, the circle radii 32
        // and 36 px, and the margin 24 px.
        float border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        innerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        outerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, dm);
        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(border);
        strokePaint.setColor(borderColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        // Copied before the grid color is set, so these paints share fill style and flags but not
        // fillPaint's color.
        tintPaint = new Paint(fillPaint);
        innerGlowPaint = new Paint(fillPaint);
        outerGlowPaint = new Paint(fillPaint);

        fillPaint.setColor(gridColor);
        tintPaint.setColor(tintColor);

        // The gradient center sits right of and below the circle center by 5% and 15% of the
        // radius, with 1.15 times the radius as extent; for a 32 px radius that is center (33.6,
        // 36.8) and extent 36.8, which makes the glow a drop shadow once drawGlow translates it.
        final float dx = innerRadius * 0.05f, dy = 0.15f * innerRadius;
        innerGradient = new RadialGradient(innerRadius + dx, innerRadius + dy, innerRadius * 1.15f,
                GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        outerGradient = new RadialGradient(outerRadius + dx, outerRadius + dy, outerRadius * 1.15f,
                GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        innerGlowPaint.setShader(innerGradient);
        outerGlowPaint.setShader(outerGradient);
    }

    public static void drawCentered(Canvas canvas, Drawable drawable, int x, int y) {
        // Integer halves of the intrinsic size, so an odd size loses one pixel: 25 px wide gives
        // bounds 24 px wide around x.
        final int halfWidth = drawable.getIntrinsicWidth() / 2,
                halfHeight = drawable.getIntrinsicHeight() / 2;

        drawable.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        drawable.draw(canvas);
    }

    /**
     * Draws the frame of a focused sticker and its corner controls. rect is in the canvas's
     * current (sticker) space; the frame and controls are drawn in pixels at its mapped corners:
     * delete at the top left, layer switch at the top right, text edit at the bottom left and
     * scale/rotate at the bottom right (the corners StickerDrawable's hit tests and the view use).
     * The pressed control gets the larger glow; a DISABLED corner state draws the frame only.
     */
    @SuppressWarnings("deprecation")
    public void drawFocusBorder(Canvas canvas, RectF rect, StickerDrawable.ActiveCornerState activeCorner,
                                boolean showDelete, boolean showScale, PointF contentSize,
                                boolean showLayer, boolean showEdit) {
        // Corners in clockwise order from the top left, as x, y pairs: (left, top), (right, top),
        // (right, bottom), (left, bottom).
        final float[] pts = corners;
        pts[0] = rect.left;
        pts[1] = rect.top;
        pts[2] = rect.right;
        pts[3] = rect.top;
        pts[4] = rect.right;
        pts[5] = rect.bottom;
        pts[6] = rect.left;
        pts[7] = rect.bottom;
        // Mapping through the full canvas matrix puts the corners where the rotated, scaled
        // sticker actually appears on screen.
        canvas.getMatrix(matrix);
        matrix.mapPoints(pts);

        canvas.save();
        // Identity until restore, so the stroke width and control radii stay in pixels instead of
        // scaling with the sticker.
        canvas.setMatrix(null);
        final Path path = borderPath;
        path.rewind();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.close();
        canvas.drawPath(path, strokePaint);

        if (activeCorner != StickerDrawable.ActiveCornerState.DISABLED) {
            // The handle fields keep the order StickerDrawable hands them over in: frame back
            // (layer), frame scale, frame delete, edit text.
            if (showDelete) {
                // The delete control alone uses tintPaint; the other three circles use fillPaint
                // with the grid color.
                drawControl(canvas, handleBottomLeft, pts[0], pts[1], tintPaint,
                        activeCorner == StickerDrawable.ActiveCornerState.DELETE_PRESSED);
            }
            if (showLayer) {
                drawControl(canvas, handleTopLeft, pts[2], pts[3], fillPaint,
                        activeCorner == StickerDrawable.ActiveCornerState.LAYER_PRESSED);
            }
            if (showScale) {
                drawControl(canvas, handleTopRight, pts[4], pts[5], fillPaint,
                        activeCorner == StickerDrawable.ActiveCornerState.SCALE_PRESSED);
            }
            if (showEdit) {
                drawControl(canvas, handleBottomRight, pts[6], pts[7], fillPaint,
                        activeCorner == StickerDrawable.ActiveCornerState.EDIT_PRESSED);
            }
        }
        canvas.restore();
    }

    public final float[] corners = new float[8];
    public final Path borderPath = new Path();

    /**
     * A filled circle with a glow under it and the icon centered on it.
     */
    public void drawControl(Canvas canvas, Drawable icon, float x, float y, Paint circlePaint, boolean pressed) {
        canvas.save();
        // drawGlow paints the whole clip, so this square, twice the outer radius on each side of
        // the point, limits the shadow to the control.
        canvas.clipRect(x - outerRadius * 2, y - outerRadius * 2, x + outerRadius * 2, y + outerRadius * 2);
        drawGlow(canvas, x, y, pressed);
        canvas.restore();
        // A pressed control is drawn with outerRadius instead of innerRadius.
        canvas.drawCircle(x, y, pressed ? outerRadius : innerRadius, circlePaint);
        if (icon != null) {
            drawCentered(canvas, icon, Math.round(x), Math.round(y));
        }
    }

    public void drawGlow(Canvas canvas, float x, float y, boolean outerGlow) {
        final float radius = outerGlow ? outerRadius : innerRadius;

        // The gradient is built around (radius, radius), so shifting by x - radius, y - radius
        // puts its center at (x + dx, y + dy) on screen.
        matrix.setTranslate(x - radius, y - radius);

        if (outerGlow) {
            outerGradient.setLocalMatrix(matrix);
            canvas.drawPaint(outerGlowPaint);
        } else {
            innerGradient.setLocalMatrix(matrix);
            canvas.drawPaint(innerGlowPaint);
        }
    }
}
