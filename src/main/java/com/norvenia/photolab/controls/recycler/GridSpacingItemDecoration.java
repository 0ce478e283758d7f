/*
 * Spreads a fixed gap between grid columns and rows. Each item gets a share of the horizontal gap
 * based on its column, plus edgeSpacing above the first row and below the last. getItemOffsets
 * resolves the adapter position, then calls getSpanIndex and setItemOffsets, which consults
 * isFirstRow and isLastRow; subclasses change placement by overriding those four. Offsets are
 * reduced by the view's own padding, so padding counts toward the gap. spanCount must be positive,
 * since positions and sizes are divided by it.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.stickers.utils.UtilsCommon;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    static {
        UtilsCommon.getTag("GridSpacingItemDecoration");
    }

    public final int spanCount;
    public final int spacing;
    public final int edgeSpacing;
    public final boolean reverseLayout;
    /**
     * Every item gives up this much width in total, the same amount in each column, so column
     * widths stay equal.
     */
    public final float spacingPerSpan;

    public GridSpacingItemDecoration(int spanCount, int spacing, int edgeSpacing, boolean reverseLayout) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingPerSpan = spacing / (float) spanCount;
        this.reverseLayout = reverseLayout;
        this.edgeSpacing = edgeSpacing;
    }

    /**
     * Staggered grids report the real column. Otherwise each item is taken to fill one span,
     * giving position % spanCount.
     */
    public int getSpanIndex(int position, View v, RecyclerView parent) {
        int spanIndex;
        if (v != null && v.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) v.getLayoutParams();
            spanIndex = lp.getSpanIndex();
        } else {
            spanIndex = position % spanCount;
        }
        return spanIndex;
    }

    public void setItemOffsets(Rect rect, View v, int position, int spanIndex, RecyclerView parent) {
        if(rect == null || v == null || position < 0 || spanIndex < 0) {
            return;
        }
        // With spacing 12 and spanCount 3 (4 per span), columns 0, 1 and 2 get left/right 0/8, 4/4
        // and 8/0, so neighbours add up to 12 and the outer edges get none. Reversed, they get
        // 12/4, 8/8 and 4/12: the same 12 between columns, plus 12 at both outer edges.
        if (reverseLayout) {
            rect.left = Math.round(spacing - (spanIndex * spacingPerSpan));
            rect.right = Math.round((spanIndex + 1) * spacingPerSpan);
        } else {
            rect.left = Math.round(spanIndex * spacingPerSpan);
            rect.right = Math.round(spacing - ((spanIndex + 1) * spacingPerSpan));
        }

        // Padding is subtracted from the offset, but the result never drops below the padding.
        // Offset 8 with padding 3 gives 5; offset 4 with padding 3 gives 3.
        final int paddingLeft = v.getPaddingLeft();
        rect.left = Math.max(rect.left - paddingLeft, paddingLeft);
        final int paddingRight = v.getPaddingRight();
        rect.right = Math.max(rect.right - paddingRight, paddingRight);

        //first row
        if (isFirstRow(parent, position)) {
            // Only the first row gets a top offset. Other rows are separated by the bottom offset
            // of the row above.
            final int paddingTop = v.getPaddingTop();
            rect.top = Math.max(edgeSpacing - paddingTop, paddingTop);
        }

        final int paddingBottom;
        //last row
        if (isLastRow(parent, position)) {
            rect.bottom = edgeSpacing;
        } else {
            // Between rows, the gap is spacing less this view's top padding, and the next step
            // also takes off its bottom padding.
            rect.bottom = spacing - v.getPaddingTop();
        }
        paddingBottom = v.getPaddingBottom();
        rect.bottom = Math.max(rect.bottom - paddingBottom, paddingBottom);
    }

    public boolean isFirstRow(RecyclerView parent, int position) {
        return position < spanCount;
    }

    /**
     * The last row holds size % spanCount items, or a full row when that is 0. With spanCount 3,
     * size 10 gives positions 9 and up, and size 9 gives 6 and up. Without a parent or adapter,
     * the result is false.
     */
    public boolean isLastRow(RecyclerView parent, int position) {
        if (parent != null) {
            final RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter != null) {
                final int size = adapter.getItemCount();
                final int modulo = size % spanCount;
                final int last = (modulo == 0) ? Math.min(spanCount, size) : modulo;
                return (position >= size - last);
            }
        }
        return false;
    }

    /**
     * getChildAdapterPosition is negative when the item has no current adapter position, so the
     * holder's layout position is tried instead. If that is negative too, or the parent is null,
     * the rect is left as given.
     */
    @Override
    public final void getItemOffsets(Rect rect, View v, RecyclerView parent, RecyclerView.State state) {
        int position;
        if (parent == null) {
            position = -1;
        } else {
            position = parent.getChildAdapterPosition(v);
            if (position < 0) {
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
                if (holder != null) {
                    position = holder.getLayoutPosition();
                }
            }
        }
        if(position < 0) {
            return;
        }
        setItemOffsets(rect, v, position, getSpanIndex(position, v, parent), parent);
    }
}
