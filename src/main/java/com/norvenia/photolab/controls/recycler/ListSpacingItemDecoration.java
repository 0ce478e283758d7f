/*
 * Spaces the items of a linear list. The first item gets the start or top spacing on its leading
 * side, and the last gets the end or bottom spacing on its trailing side. Between items, each side
 * takes half of middleSpacing. Across the list, every item gets the full start/end or top/bottom
 * values. Each offset is reduced by the view's padding and clamped at 0, and layout managers other
 * than LinearLayoutManager get no offsets.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int halfMiddleSpacing;
    public final int topSpacing, endSpacing, bottomSpacing, startSpacing;

    public ListSpacingItemDecoration(int middleSpacing) {
        // Uses one value for the middle gap and all four outer edges.
        this(middleSpacing, middleSpacing, middleSpacing, middleSpacing, middleSpacing);
    }

    public ListSpacingItemDecoration(int middleSpacing, int startSpacing, int topSpacing, int endSpacing, int bottomSpacing) {
        // The shift rounds down, so a middle spacing of 9 gives 4 per side and a gap of 8 between
        // items.
        this.halfMiddleSpacing = middleSpacing >> 1;
        this.startSpacing = startSpacing;
        this.topSpacing = topSpacing;
        this.endSpacing = endSpacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (outRect == null || view == null || parent == null) {
            return;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = ((LinearLayoutManager) lm);
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null) {
                return;
            }
            final int size = adapter.getItemCount();
            boolean horizontal = llm.getOrientation() == LinearLayoutManager.HORIZONTAL;
            // NO_POSITION (-1) is neither first nor last while the adapter has items, so such a
            // view gets half spacing on both sides. A single item is both first and last, and gets
            // both outer spacings.
            int pos = parent.getChildAdapterPosition(view);

            if (horizontal) {
                //for first item spacing = start, for last = end and for others middle
                outRect.left = Math.max(0, (pos == 0 ? startSpacing : halfMiddleSpacing) - view.getPaddingLeft());
                // Example: endSpacing 16 with right padding 4 gives 12. With padding 20, the
                // result clamps to 0 rather than going negative.
                outRect.right = Math.max(0, (pos + 1 == size ? endSpacing : halfMiddleSpacing) - view.getPaddingRight());
                //top and bottom is total
                outRect.top = Math.max(0, topSpacing - view.getPaddingTop());
                outRect.bottom = Math.max(0, bottomSpacing - view.getPaddingBottom());
            } else {
                //for first item spacing = top, for last = bottom and for others middle
                outRect.top = Math.max(0, (pos == 0 ? topSpacing : halfMiddleSpacing) - view.getPaddingTop());
                outRect.bottom = Math.max(0, (pos + 1 == size ? bottomSpacing : halfMiddleSpacing) - view.getPaddingBottom());
                //left and right is total
                outRect.left = Math.max(0, startSpacing - view.getPaddingLeft());
                outRect.right = Math.max(0, endSpacing - view.getPaddingRight());
            }
        }
    }
}
