/*
 * Defines the shape contract for tutorial cut-outs: addShape appends a shape to a path, given the
 * overlay's size. The nested factory turns fixed dp values and resources into pixel dimensions.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.res.Resources;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.informe.barbify.R;

public abstract class Entry {

    public abstract void addShape(int width, int height, Path out);

    public static float dpToPx(DisplayMetrics metrics, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static class MenuCircleEntryFactory {

        public final float diameter;
        public final float ringWidth;
        public final float margin;
        public final float topOffset;

        public MenuCircleEntryFactory(Resources res) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            diameter = Entry.dpToPx(metrics, 48);
            boolean tablet = res.getBoolean(R.bool.tablet);
            ringWidth = Entry.dpToPx(res.getDisplayMetrics(), tablet ? 11 : 3);
            margin = Entry.dpToPx(metrics, 21);
            // Half of the gap between toolbar_height and 56dp, plus 8dp. Example at density 1 with
            // a 64px toolbar: (64 - 56) / 2 + 8 = 12px.
            topOffset = (res.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(metrics, 56)) / 2.0f + Entry.dpToPx(metrics, 8);
        }
    }
}
