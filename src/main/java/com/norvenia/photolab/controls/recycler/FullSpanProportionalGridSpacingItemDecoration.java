/*
 * Applies the full-span grid offsets, then sets each regular cell's height to its computed column
 * width times heightMultiplier. With the multiplier of 1, cells become square. Full-span items,
 * views without layout params, a missing layout manager and an unmeasured RecyclerView all give a
 * width of 0, so those heights are left unchanged.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FullSpanProportionalGridSpacingItemDecoration extends FullSpanGridSpacingItemDecoration {
    public final float heightMultiplier;

    public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int spacing, int edgeSpacing) {
        super(spanCount, false, spacing, edgeSpacing);
        this.heightMultiplier = 1f;
    }

    @Override
    public final void setItemOffsets(Rect rect, View v, int position, int spanIndex, RecyclerView recyclerView) {
        super.setItemOffsets(rect, v, position, spanIndex, recyclerView);
        if(v == null) {
            return;
        }
        float width = 0f;
        if (recyclerView != null) {
            final FullSpanGridLayoutManager lm = (FullSpanGridLayoutManager) recyclerView.getLayoutManager();
            if (lm != null && !lm.isFullSpan(position)) {
                final int parentWidth = recyclerView.getWidth();
                width = parentWidth;
                if(parentWidth > 0){
                    // Example: width 1080, spacing 12, spanCount 3, not reversed gives (1080 + 12)
                    // / 3 - 12 = 352. Reversed, it gives (1080 - 24 + 12) / 3 - 12 = 344. Integer
                    // division drops any remainder.
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if(lp == null) {
                        width = 0;
                    } else {
                        // item width in whole pixels
                        width = (parentWidth - (reverseLayout ? (2 * spacing) : 0) + spacing) / spanCount - spacing;
                    }
                }
            }
        }
        if(width <= 0) {
            width = 0;
        }
        // The clamp above and Math.abs keep the height non-negative. A height of 0 leaves the
        // params alone.
        final int height = (int) Math.abs(width * heightMultiplier);
        if(height > 0) {
            final ViewGroup.LayoutParams lp = v.getLayoutParams();
            if(lp != null) {
                lp.height = height;
                // The params are set back so the new height applies at the next layout.
                v.setLayoutParams(lp);
            }
        }
    }
}
