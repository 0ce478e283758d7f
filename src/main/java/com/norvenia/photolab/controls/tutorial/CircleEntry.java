/*
 * Describes one circular hole for a tutorial overlay. The radius and offsets are fixed when the
 * object is built. addShape places the circle against the given width and height according to the
 * gravity bits, so that its edge sits the offset distance away from the chosen sides.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Gravity;

public class CircleEntry extends Entry {

    public final int gravity;
    public final PointF offset = new PointF();
    public final float radius;

    public CircleEntry(DisplayMetrics displayMetrics, int radiusDp, int offsetXDp, int offsetYDp) {
        // The dp constructor converts all three sizes and always anchors the circle LEFT|BOTTOM.
        this(dpToPx(displayMetrics, radiusDp),
                dpToPx(displayMetrics, offsetXDp),
                dpToPx(displayMetrics, offsetYDp), Gravity.LEFT | Gravity.BOTTOM);
    }

    public CircleEntry(float radius, float offsetX, float offsetY, int gravity) {
        this.gravity = gravity;
        this.radius = radius;
        offset.set(offsetX, offsetY);
    }

    @Override
    public final void addShape(int w, int h, Path path) {
        final int gravity = this.gravity;
        float cx;
        // RIGHT is tested before LEFT, so RIGHT wins if both bit patterns are present. For
        // example, with w=1080, offset.x=30 and radius=60, the result is cx=990, and the circle's
        // right edge lands 30px from the right side.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            cx = w - offset.x - radius;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            cx = offset.x + radius;
        } else { //center
            // Neither bit pattern matched, so the circle is placed using integer half-width: with
            // w=1080, offset 0 and radius 60, cx=480, and the circle spans 420 to 540, ending at
            // the center line.
            cx = w / 2 - offset.x - radius;
        }
        float cy;
        // Anything without both BOTTOM bits, such as TOP, falls through to measuring from the top
        // edge.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            cy = h - offset.y - radius;
        } else { //top
            cy = offset.y + radius;
        }
        path.addCircle(cx, cy, radius, Path.Direction.CW);
    }
}
