/*
 * Wraps a view and sets its pivot from a fixed left-top gravity, so scaling shrinks toward one
 * corner.
 */
package com.norvenia.photolab.controls;

import android.view.Gravity;
import android.view.View;

public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view) {
        this.view = view;
        this.gravity = Gravity.LEFT | Gravity.TOP;
    }

    public final void updatePivot() {
        int gravity = this.gravity;
        View v = this.view;
        // With LEFT and TOP the pivot ends at (0, 0), because BOTTOM is never set here.
        v.setPivotX((gravity & Gravity.LEFT) == Gravity.LEFT ? 0 : v.getWidth());
        v.setPivotY((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? v.getHeight() : 0);
    }
}
