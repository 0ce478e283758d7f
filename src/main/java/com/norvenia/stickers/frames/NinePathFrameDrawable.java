/*
 * Draws a frame from a nine-patch resource stretched around a target rectangle, with the
 * nine-patch's padding pushed outward so the border sits outside the content. The constructor
 * picks a density variant and caches its padding. Both draw methods then work out an integer
 * rectangle in the shared matrix, bounds and drawBounds fields, which each call overwrites. When
 * the rectangle is smaller than the image, they lay it out larger and shrink the canvas to
 * compensate.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import com.norvenia.stickers.utils.DisplayDimension;

public class NinePathFrameDrawable extends FrameDrawable {

    public NinePatchDrawable ninePatch;

    /**
     * Padding reported by the nine-patch itself, read once in the constructor.
     */
    public final Rect padding = new Rect();

    public final Matrix matrix = new Matrix();

    public final RectF bounds = new RectF();

    public final Rect tempPadding = new Rect();

    /**
     * Integer form of bounds, because setBounds takes a Rect; fractions are truncated.
     */
    public final Rect drawBounds = new Rect();

    public NinePathFrameDrawable(final Context context, Frame frame, int resId) {
        super(context, frame);
        Resources resources = this.context.getResources();
        int density = resources.getDisplayMetrics().densityDpi;

        // Below the default density the default variant is used. Between two named buckets the
        // higher one is used, and above extra-high extra-high is used. A density exactly equal to
        // default, high or extra-high falls through to the plain getDrawable call.
        if (density < DisplayMetrics.DENSITY_DEFAULT) {
            ninePatch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_DEFAULT);
        } else if (density > DisplayMetrics.DENSITY_DEFAULT && density < DisplayMetrics.DENSITY_HIGH) {
            ninePatch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_HIGH);
        } else if (density > DisplayMetrics.DENSITY_HIGH && density < DisplayMetrics.DENSITY_XHIGH) {
            ninePatch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
        } else if (density > DisplayMetrics.DENSITY_XHIGH) {
            ninePatch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
        } else {
            ninePatch = (NinePatchDrawable) resources.getDrawable(resId);
        }
        ninePatch.getPadding(padding);
        ninePatch.getPaint().set(paint);
    }

    @Override
    public final void drawScaled(Canvas canvas, Matrix drawMatrix, Matrix invMatrix, PointF frameScale) {
        // Re-copies paint so changes made to it since construction reach this draw.
        ninePatch.getPaint().set(paint);
        final int saved = canvas.save();

        // Undoes frameScale on rect while the canvas is scaled by frameScale below, so placement
        // on screen is unchanged but layout happens in unscaled units.
        bounds.set(rect);
        matrix.reset();
        matrix.preScale(1f / frameScale.x, 1f / frameScale.y);
        matrix.mapRect(bounds);

        matrix.reset();
        matrix.preScale(frameScale.x, frameScale.y);
        canvas.concat(matrix);

        // For example, a 40x40 image in 20x30 bounds gives max(2, 1.33) = 2. Scale is then raised
        // to at least density divided by the larger inverse frame scale.
        float scale = 1f;
        if (ninePatch.getIntrinsicWidth() > bounds.width() || ninePatch.getIntrinsicHeight() > bounds.height()) {
            scale = Math.max(ninePatch.getIntrinsicWidth() / bounds.width(), ninePatch.getIntrinsicHeight() / bounds.height());
        }
        scale = Math.max(scale, DisplayDimension.density / Math.max(1f / frameScale.x, 1f / frameScale.y));

        matrix.reset();
        matrix.preScale(scale, scale);
        // Padding is added as padding/scale before mapping by scale, so it becomes the full
        // padding after the map. The 1/scale canvas transform then draws the border padding/scale
        // beyond the target.
        bounds.set(bounds.left - padding.left / scale, bounds.top - padding.top / scale, bounds.right + padding.right / scale, bounds.bottom + padding.bottom / scale);
        matrix.mapRect(bounds);

        matrix.reset();
        matrix.preScale(1f / scale, 1f / scale);
        canvas.concat(matrix);

        final int l = (int) bounds.left, t = (int) bounds.top, r = (int) bounds.right, b = (int) bounds.bottom;
        drawBounds.set(l, t, r, b);

        ninePatch.setBounds(drawBounds);
        ninePatch.draw(canvas);

        canvas.restoreToCount(saved);
    }

    @Override
    public final void drawInBounds(Canvas canvas, RectF srcBounds) {
        final int saved = canvas.save();
        // This local is the copy from getPadding and shadows the field.
        Rect padding = getPadding();
        bounds.set(srcBounds.left - padding.left, srcBounds.top - padding.top, srcBounds.right + padding.right, srcBounds.bottom + padding.bottom);

        float scale = 1f;
        if (ninePatch.getIntrinsicWidth() > bounds.width() || ninePatch.getIntrinsicHeight() > bounds.height()) {
            // This takes the max of the ratios, so scale exceeds 1 whenever either side is too
            // small.
            scale = Math.max(ninePatch.getIntrinsicWidth() / bounds.width(), ninePatch.getIntrinsicHeight() / bounds.height());
        }
        // When no rescale is needed, bounds already include the full padding and are drawn
        // directly.
        if (scale > 1f) {
            matrix.reset();
            // Removes the padding just added and re-adds it divided by scale, matching the layout
            // used in drawScaled.
            bounds.set(bounds.left + this.padding.left, bounds.top + this.padding.top, bounds.right - this.padding.right, bounds.bottom - this.padding.bottom);

            matrix.preScale(scale, scale);
            bounds.set(bounds.left - padding.left / scale, bounds.top - padding.top / scale, bounds.right + padding.right / scale, bounds.bottom + padding.bottom / scale);
            matrix.mapRect(bounds);

            matrix.reset();
            matrix.preScale(1f / scale, 1f / scale);
            canvas.concat(matrix);
        }

        final int l = (int) bounds.left, t = (int) bounds.top, r = (int) bounds.right, b = (int) bounds.bottom;
        drawBounds.set(l, t, r, b);

        ninePatch.setBounds(drawBounds);
        ninePatch.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public final Rect getPadding() {
        // Callers may change the returned Rect without touching padding, but the next call
        // overwrites it.
        tempPadding.set(padding);
        return tempPadding;
    }

    @Override
    public final int getIntrinsicWidth() {
        return ninePatch.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return ninePatch.getIntrinsicHeight();
    }
}
