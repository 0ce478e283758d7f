/*
 * Grid layout manager in which positions recorded in fullSpanRects take the whole row and all
 * other positions take one span. It also declines every request to scroll a child rectangle into
 * view. The spacing decorations in this package cast the RecyclerView's layout manager to this
 * type and read the same map.
 */
package com.norvenia.photolab.controls.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class FullSpanGridLayoutManager extends GridLayoutManager {

    /**
     * Keys are full-span positions. A null value lets FullSpanGridSpacingItemDecoration compute
     * the offsets, while a non-null Rect is copied unchanged as that item's offsets.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, Rect> fullSpanRects = new HashMap<>(2);

    public FullSpanGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {
                // The map is read on every lookup, so marks take effect at the next layout pass.
                return isFullSpan(position) ? getSpanCount() : 1;
            }
        });
    }

    /**
     * Returning false means no scroll is done to bring the child rectangle on screen.
     */
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        return false;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    public final void markFullSpan(int position) {
        // Stores null, so the decoration computes this item's offsets instead of copying a fixed
        // Rect.
        fullSpanRects.put(position, null);
    }

    public final void clearFullSpans() {
        fullSpanRects.clear();
    }

    public final boolean isFullSpan(int position) {
        return fullSpanRects.containsKey(position);
    }

}
