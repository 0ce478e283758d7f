/*
 * Extends grid spacing so that items marked full span in FullSpanGridLayoutManager get their own
 * offsets, while the other items are placed as if each full-span item restarts the column count.
 * The parent's getItemOffsets calls getSpanIndex and then setItemOffsets, which asks isFirstRow
 * and isLastRow. Each of these overrides reads the layout manager's fullSpanRects map by adapter
 * position. The RecyclerView must therefore use FullSpanGridLayoutManager, or the casts throw
 * ClassCastException.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.Set;

public class FullSpanGridSpacingItemDecoration extends GridSpacingItemDecoration {
    public static final String TAG = UtilsCommon.getTag("FullSpanGridSpacingItemDecoration");
    /**
     * Set to false by the only constructor, so full-span items get zero left and right offsets.
     */
    public final boolean horizontalInset;

    /**
     * isRtl is passed on as the parent's reverseLayout, which mirrors the horizontal split of the
     * spacing.
     */
    public FullSpanGridSpacingItemDecoration(int spanCount, boolean isRtl, int spacing, int edgeSpacing) {
        super(spanCount, spacing, edgeSpacing, isRtl);
        this.horizontalInset = false;
    }

    /**
     * Counts columns from the nearest full-span position before this one. With spanCount 3 and a
     * mark at 4, position 9 gives (9 - 4 - 1) % 3 = 1. If there is no earlier mark or no layout
     * manager, the parent's index is used instead.
     */
    @Override
    public final int getSpanIndex(int position, View v, RecyclerView recyclerView) {
        if(recyclerView != null) {
            final FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) recyclerView.getLayoutManager();

            int lastFullSpanPosition = -1;
            if(lm != null) {
                Set<Integer> keys = Collections.unmodifiableSet(lm.fullSpanRects.keySet());

                for (Integer prevKey : keys) {
                    // The strict less-than test skips the position's own mark, so only earlier
                    // marks count.
                    if(prevKey < position && prevKey > lastFullSpanPosition) {
                        lastFullSpanPosition = prevKey;
                    }
                }

                if(lastFullSpanPosition >= 0) {
                    final int spanPosition = position - lastFullSpanPosition;
                    return (spanPosition - 1) % spanCount;
                }
            }
        }

        return super.getSpanIndex(position, v, recyclerView);
    }

    /**
     * Full-span items take the stored Rect if one is set. Otherwise they get edgeSpacing on top
     * only at position 0, and a bottom offset of edgeSpacing when last or spacing minus the top
     * padding otherwise. Every other case, including a null view or adapter, goes to the grid
     * offsets.
     */
    @Override
    public void setItemOffsets(Rect rect, View v, int position, int spanIndex, RecyclerView recyclerView) {
        // A negative position has no adapter slot, so the rect is left untouched.
        if(position < 0) {
            return;
        }
        if (recyclerView != null) {
            FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) recyclerView.getLayoutManager();
            if (lm != null && lm.isFullSpan(position)) {//full span
                Rect orig = lm.fullSpanRects.get(position);
                if (orig != null) {
                    // Copies the stored values, so the stored Rect is not changed through the
                    // outgoing rect.
                    rect.set(orig);
                    return;
                }
                if (v != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        if (horizontalInset) {
                            rect.left = reverseLayout ? spacing : 0;
                            rect.right = reverseLayout ? spacing : 0;
                            final int paddingLeft = v.getPaddingLeft();
                            rect.left = Math.max(rect.left - paddingLeft, paddingLeft);
                            final int paddingRight = v.getPaddingRight();
                            rect.right = Math.max(rect.right - paddingRight, paddingRight);
                        } else {
                            rect.left = 0;
                            rect.right = 0;
                        }
                        //first full-span item
                        if (position == 0) {
                            final int paddingTop = v.getPaddingTop();
                            rect.top = Math.max(edgeSpacing - paddingTop, paddingTop);
                        }
                        //last full-span item
                        if (position == adapter.getItemCount() - 1) {
                            rect.bottom = edgeSpacing;
                        } else {
                            // Example: spacing 8 and top padding 2 give 6. With bottom padding 3,
                            // the next step yields max(6 - 3, 3) = 3.
                            rect.bottom = spacing - v.getPaddingTop();
                        }
                        final int paddingBottom = v.getPaddingBottom();
                        rect.bottom = Math.max(rect.bottom - paddingBottom, paddingBottom);
                        return;
                    }
                }
            }
        }

        super.setItemOffsets(rect, v, position, spanIndex, recyclerView);
    }

    /**
     * Beyond the parent's position < spanCount test, a full-span item at an earlier position means
     * the first row is already taken. Example: spanCount 3, mark at 0, position 1. Index 0 is full
     * span, so the result is false. Position 0 checks nothing and stays true.
     */
    @Override
    public final boolean isFirstRow(RecyclerView recyclerView, int position) {
        if(!super.isFirstRow(recyclerView, position)) {
            return false;
        }
        if(recyclerView != null){
            final FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) recyclerView.getLayoutManager();
            if(lm != null) {
                for (int index = Math.min(spanCount, position) -1 ; index >= 0; index--) {
                    if (lm.isFullSpan(index)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final boolean isLastRow(RecyclerView recyclerView, int position) {
        if(recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                final int size = adapter.getItemCount();
                // The last adapter item always counts as the last row.
                if (position == size - 1) {
                    return true;
                }
                final FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) recyclerView.getLayoutManager();
                if(lm == null) {
                    Log.e(TAG, "isLastRow() -> parent.getLayoutManager() = null");
                    return false;
                }
                // Full-span items break the span count, so only the items after the last one
                // form the final rows. Example: size 10, spanCount 3, full span at 0, position
                // 8: after 9, 9 % 3 = 0, last 3, so the row starts at 7.
                int lastFullSpan = -1;
                // Marks at or past the current item count are ignored. With no marks, lastFullSpan
                // stays -1 and after equals size, which gives the same result as the parent's
                // formula.
                Set<Integer> keys = Collections.unmodifiableSet(lm.fullSpanRects.keySet());
                for (Integer key : keys) {
                    if (key < size && key > lastFullSpan) {
                        lastFullSpan = key;
                    }
                }
                final int after = size - 1 - lastFullSpan;
                final int modulo = after % spanCount;
                // Example with a remainder: size 9, spanCount 3, mark at 3. Then after is 5 and 5
                // % 3 = 2, so last is 2 and only positions 7 and 8 form the last row. If the last
                // item is itself full span, after and last are 0, and only that item qualifies
                // through the earlier check.
                final int last = (modulo == 0) ? Math.min(spanCount, after) : modulo;
                final int firstIndexInLastRow = size - last;
                if (position < firstIndexInLastRow) {
                    return false;
                }
                for (int index = size - 2; index > firstIndexInLastRow; index--) {
                    if (lm.isFullSpan(index)) {
                        return position >= index;
                    }
                }
                return true;
            }
        }
        // Reached only when the parent or its adapter is missing. Such an item gets the non-last
        // bottom offset.
        Log.e(TAG, "isLastRow() -> " + (recyclerView == null ? "parent = null" : "parent.getAdapter() = null"));
        return false;
    }
}
