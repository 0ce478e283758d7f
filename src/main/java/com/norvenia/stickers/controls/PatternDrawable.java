/*
 * Wraps another drawable and, when it is a BitmapDrawable with a shader, rescales and centres that
 * shader's tiling so the pattern grows with the bounds. The tile scale is the product of three
 * factors: an adjustable scale set through setValue, a fixed per-asset patternScale chosen in the
 * constructor, and the ratio of the bounds to the wrapped drawable's minimum size. Most other
 * Drawable calls are forwarded to the wrapped drawable.
 */
package com.norvenia.stickers.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norvenia.stickers.models.Adjustable;

public class PatternDrawable extends Drawable implements Adjustable {

    public final Drawable drawable;
    public final float patternScale;
    /**
     * Adjustable factor from setValue; 0.25 is both the start value and what the Float.MIN_VALUE
     * reset value restores.
     */
    public float scale = 0.25F;
    public final Matrix matrix = new Matrix();

    public PatternDrawable(String assetKey, Drawable drawable) {
        this.drawable = drawable;
        // Both lists are comma-joined strings tested with String.contains, so this is a substring
        // test: a key that appears anywhere inside the string also matches. Keys in the first list
        // get 0.4 even though they also appear in the second, because the first test runs first;
        // keys only in the second get 0.7, all others 1.5.
        patternScale = "cell_fabric_pattern,colorful_crazy_ellipse_pattern,colorful_crazy_rounded_rectangle_pattern,elegant_floral_hearts_pattern,paper_pattern_blue_cell,red_brick_pattern,white_flowes_on_red_bg"
                .contains(assetKey) ? 0.4F : ("blue_and_green_dots_pattern,blue_and_red_hearts_pattern,blue_dots_pattern,blue_jeans_pattern,canvas_texture_light_brown," +
                "canvas_texture_white,cell_fabric_pattern,colorful_crazy_ellipse_pattern,colorful_crazy_rounded_rectangle_pattern," +
                "colorful_crazy_stripes_pattern,desert_sand_texture,elegant_floral_hearts_pattern,elegant_flowers_pattern,green_and_white_polka_dots," +
                "mint_green_chevron_stripes,paper_pattern_blue_cell,red_brick_pattern,retro_polka_dots,vintage_polka_dots_pattern,white_and_pink_hearts_pattern," +
                "white_and_red_hearts_pattern,white_flowes_on_red_bg,retro_stripes_pattern,cups_pattern,halloween_bat,halloween_bat_blue,halloween_boo,halloween_dots,halloween_eyes,halloween_pumpkin,halloween_spider")
                .contains(assetKey) ? 0.7F : 1.5F;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Only a BitmapDrawable is drawn; any other wrapped drawable produces no output here.
        if (drawable instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) drawable).getPaint();

            // With no shader on the paint yet, the bitmap drawable is drawn once onto a blank
            // canvas so that a shader it builds while drawing exists before the matrix below is
            // applied.
            if (paint.getShader() == null) {
                ((BitmapDrawable) drawable).draw(new Canvas());
            }
            final Shader shader = paint.getShader();
            if (shader != null) {
                // Takes the larger of the width and height ratios. Example: scale 0.25,
                // patternScale 0.7, bounds 1000x500 and a 200x200 minimum give max(5, 2.5) = 5, so
                // 0.25 × 0.7 × 5 = 0.875.
                float scale = this.scale * patternScale * Math.max((float) getBounds().width() / drawable.getMinimumWidth(),
                        (float) getBounds().height() / drawable.getMinimumHeight());
                // The matrix is a reused field, so it is reset before each frame's values are set.
                matrix.reset();
                matrix.setScale(scale, scale);
                // Translating by half the bounds moves the tiling origin to the centre of the
                // bounds.
                matrix.postTranslate(getBounds().width() / 2F, getBounds().height() / 2F);
                shader.setLocalMatrix(matrix);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (drawable != null) {
            drawable.setVisible(visible, restart);
        }
        return changed;
    }


    @Override
    public final int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public final int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public final void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public final boolean onLevelChange(int level) {
        if (drawable != null) {
            return drawable.setLevel(level);
        }
        return false;
    }

    @Override
    public final int getMinimumHeight() {
        return drawable != null ? drawable.getMinimumHeight() : 0;
    }

    @Override
    public final int getMinimumWidth() {
        return drawable != null ? drawable.getMinimumWidth() : 0;
    }

    @Override
    public final int getChangingConfigurations() {
        return super.getChangingConfigurations()
                | drawable.getChangingConfigurations();
    }

    @Override
    public final void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    @Override
    public final int getOpacity() {
        // Reports transparent when nothing is wrapped or the wrapped drawable is hidden.
        return drawable != null && drawable.isVisible() ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public final boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        if (drawable != null) {
            return drawable.setState(state);
        }
        return false;
    }

    @Override
    public final boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public final Drawable getCurrent() {
        return drawable;
    }

    @Override
    public final void setValue(float value) {
        // Float.MIN_VALUE acts as a reset to the default 0.25; any other value, zero included, is
        // used as given.
        scale = value == Float.MIN_VALUE ? 0.25F : value;
    }

}
