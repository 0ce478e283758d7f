package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

/**
 * Paints and handle drawables for a focused sticker's frame. It also draws a soft radial glow
 * positioned around a given point.
 */
public class FocusBorder {
    /**
     * Both gradients fade from a semi-transparent dark shade to fully transparent. They stay solid
     * for the first 30% of the radius.
     */
    public static final int[] GRADIENT_COLORS = {0x75010101, 0x75010101, 0x00010101};
    public static final float[] GRADIENT_POSITIONS = {.0f, .3f, 1.f};
    public final Drawable handleTopLeft, handleTopRight, handleBottomLeft, handleBottomRight;
    public final Paint strokePaint, fillPaint, tintPaint, innerGlowPaint, outerGlowPaint;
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

        // Copied before any color is set, so the copies share flags and fill style but not the
        // grid color.
        tintPaint = new Paint(fillPaint);
        innerGlowPaint = new Paint(fillPaint);
        outerGlowPaint = new Paint(fillPaint);

        fillPaint.setColor(gridColor);
        tintPaint.setColor(tintColor);

        // Shifts the glow slightly right and down. At 16dp the offset is 0.8dp by 2.4dp and the
        // gradient radius is 18.4dp.
        final float dx = innerRadius * 0.05f, dy = 0.15f * innerRadius;
        innerGradient = new RadialGradient(innerRadius + dx, innerRadius + dy, innerRadius * 1.15f,
                GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        outerGradient = new RadialGradient(outerRadius + dx, outerRadius + dy, outerRadius * 1.15f,
                GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        innerGlowPaint.setShader(innerGradient);
        outerGlowPaint.setShader(outerGradient);
    }

    /**
     * Integer halving trims odd sizes. A 25px-wide drawable gets half-width 12, so its bounds are
     * 24px wide.
     */
    public static void drawCentered(Canvas canvas, Drawable drawable, int x, int y) {
        final int halfWidth = drawable.getIntrinsicWidth() / 2,
                halfHeight = drawable.getIntrinsicHeight() / 2;

        drawable.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        drawable.draw(canvas);
    }

    /**
     * The local matrix moves the gradient's built-in center (radius + dx, radius + dy) to (x + dx,
     * y + dy). drawPaint covers the whole clip, but CLAMP holds the transparent end color past the
     * gradient radius, so only the glow shows. The shared matrix and gradient are re-set on every
     * call.
     */
    public void drawGlow(Canvas canvas, float x, float y, boolean outerGlow) {
        final float radius = outerGlow ? outerRadius : innerRadius;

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
