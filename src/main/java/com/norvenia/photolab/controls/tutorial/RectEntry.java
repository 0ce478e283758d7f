/*
 * Rectangular hole for the tutorial overlays. It keeps a size, an offset relative to the edge
 * chosen by gravity, and an optional corner radius. Each addShape call resolves these against the
 * current parent size into bounds, then appends a counter-clockwise rectangle or rounded rectangle
 * to the path.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;

public class RectEntry extends Entry {

    /**
     * MATCH_PARENT (-1) here or in height means the parent's size is used at draw time.
     */
    public final int width;
    public final int height;
    public final int gravity;
    /**
     * Distance from the edge that gravity selects. With CENTER_HORIZONTAL, x is a shift from the
     * centred position.
     */
    public final PointF offset = new PointF();
    public final int cornerRadius;
    /**
     * Reused on every addShape call; it holds the rectangle from the most recent draw.
     */
    public final RectF bounds = new RectF();

    public RectEntry(int width, int height, float x, float y, int gravity) {
        this(width, height, x, y, gravity, 0);
    }

    public RectEntry(int width, int height, float x, float y, int gravity, int cornerRadius) {
        this.width = width;
        this.height = height;
        this.gravity = gravity;
        this.offset.set(x, y);
        this.cornerRadius = cornerRadius;
    }

    @Override
    public final void addShape(int parentWidth, int parentHeight, Path path) {
        final int width = this.width == ViewGroup.LayoutParams.MATCH_PARENT ? parentWidth : this.width;
        final int height = this.height == ViewGroup.LayoutParams.MATCH_PARENT ? parentHeight : this.height;

        final float x;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            // For example, a parent 1080 wide and a width of 576 with offset 0 give x = 252,
            // centring the hole.
            x = (parentWidth - width) / 2f + offset.x;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            // With RIGHT, offset.x is the gap between the hole's right edge and the parent's right
            // edge.
            x = parentWidth - offset.x - width;
        } else {
            x = offset.x;
        }

        final float y;
        // Only BOTTOM has both bits of the 0x50 mask set. TOP, CENTER_VERTICAL and no vertical
        // gravity all measure offset.y from the top.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = parentHeight - offset.y - height;
        } else {
            y = offset.y;
        }

        bounds.set(x, y, x + width, y + height);

        // Counter-clockwise winding is the opposite of the overlay's clockwise outer rectangle, so
        // the shape becomes a hole under EVEN_ODD.
        if (cornerRadius > 0) {
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        } else {
            path.addRect(bounds, Path.Direction.CCW);
        }
    }
}
