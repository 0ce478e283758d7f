/*
 * Adds a rounded square of side size to a path, placed by gravity relative to the overlay's edges.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.Gravity;

public class FabEntry extends Entry {
    public final int gravity;
    public final float size;
    public final float radius;
    public final PointF position = new PointF();

    public FabEntry(float size, float radius, float x, float y, int gravity) {
        this.gravity = gravity;
        this.size = size;
        this.radius = radius;

        position.set(x, y);
    }

    @Override
    public void addShape(int width, int height, Path out) {

        float left;

        // RIGHT measures x inward from the right edge and LEFT from the left edge. Any other
        // gravity measures x leftward from the horizontal centre, using integer width / 2.
        // Example: width 1080, x 48, size 168 with RIGHT gives left 864.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            left = width - position.x - size;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            left = position.x;
        } else {
            left = (width / 2) - position.x - size;
        }

        float top;

        // BOTTOM measures y upward from the bottom edge; any other gravity measures y from the
        // top.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            top = height - position.y - size;
        } else {
            top = position.y;
        }

        float right = left + size;
        float bottom = top + size;

        out.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
    }
}
