/*
 * Describes a circular hole whose offsets place the circle's center, not its edge, relative to the
 * chosen sides. It is always anchored RIGHT|BOTTOM with a 24dp offset and a 42dp default radius.
 * The radius is left mutable, so a holder can replace it while the center stays fixed.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Gravity;

public class CircleFixCenterEntry extends Entry {

    public final int gravity;
    public final PointF offset = new PointF();
    /**
     * Not final: the draw-crop tutorial overwrites it right after construction.
     */
    public float radius;

    public CircleFixCenterEntry(DisplayMetrics displayMetrics) {
        final float radius = dpToPx(displayMetrics, 42);
        final float offsetX = dpToPx(displayMetrics, 24);
        final float offsetY = dpToPx(displayMetrics, 24);

        this.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        this.radius = radius;
        offset.set(offsetX, offsetY);
    }

    @Override
    public final void addShape(int w, int h, Path path) {
        final int gravity = this.gravity;
        float cx;
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            // The radius is not subtracted here: at density 3 with w=1080, the offset becomes 72px
            // and cx=1008, whatever the radius.
            cx = w - offset.x;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            cx = offset.x;
        } else { //center
            cx = w / 2 - offset.x;
        }
        float cy;
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            cy = h - offset.y;
        } else { //top
            cy = offset.y;
        }
        path.addCircle(cx, cy, radius, Path.Direction.CW);
    }
}
