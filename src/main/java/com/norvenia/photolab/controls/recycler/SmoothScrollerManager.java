/*
 * Horizontal, non-reversed linear layout manager whose smoothScrollToPosition always runs the one
 * LinearSmoothScroller built in the constructor. That scroller moves at a fixed 2 ms per dip and
 * takes its direction from this manager's computeScrollVectorForPosition.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollerManager extends LinearLayoutManager {
    public final LinearSmoothScroller smoothScroller;

    public SmoothScrollerManager(Context context) {
        super(context, HORIZONTAL, false);
        smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                // applyDimension gives the pixels in one dip. At 3 px per dip, the result is 2 / 3
                // ≈ 0.67 ms per pixel.
                float time = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics);
                return 2f/*2ms for dip*/ / time;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothScrollerManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
    }

    /**
     * The RecyclerView and state arguments are not used. Only the target position is set on the
     * shared scroller before it starts.
     */
    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final LinearSmoothScroller smoothScroller = this.smoothScroller;
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

}
