/*
 * A StaggeredGridLayoutManager with three changes. It refuses requests to scroll a child rectangle
 * into view. It clamps negative prefetch distances to zero before they reach RecyclerView's
 * prefetch registry. It can recycle all views when detached from the window. The clamping works by
 * wrapping the registry passed to collectAdjacentPrefetchPositions in a cached
 * LayoutPrefetchRegistryImpl, rebuilt only when a different registry object arrives.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.stickers.utils.UtilsCommon;

public class FixStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * Cached wrapper, reused while the same registry object is passed in.
     */
    public LayoutPrefetchRegistryImpl prefetchRegistry;
    public static final String TAG = UtilsCommon.getTag("FixStaggeredGridLayoutManager");

    /**
     * Set by ExtendedRecyclerView.setLayoutManager; false by default.
     */
    public boolean recycleOnDetach;

    public FixStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A vertical staggered grid with the given number of columns.
     */
    public FixStaggeredGridLayoutManager(int spanCount) {
        super(spanCount, VERTICAL);
    }

    /**
     * Returning false means focus changes and rectangle requests never scroll the grid.
     */
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {

        return false;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    @Override
    public final void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry prefetchRegistry) {

        LayoutPrefetchRegistryImpl registry = this.prefetchRegistry;
        // Compared by identity, so a new wrapper and its log line are created only when the
        // registry object changes.
        if (registry == null || registry.delegate != prefetchRegistry) {
            this.prefetchRegistry = registry = new LayoutPrefetchRegistryImpl(prefetchRegistry);
        }

        super.collectAdjacentPrefetchPositions(dx, dy, state, registry);
    }

    @Override
    public final void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After the views are recycled, recycler.clear also drops the recycler's cached views.
        if (recycleOnDetach) {
            removeAndRecycleAllViews(recycler);
            recycler.clear();
        }
    }

    /**
     * An inner class, so each wrapper holds a reference to the manager that created it.
     */
    public class LayoutPrefetchRegistryImpl implements RecyclerView.LayoutManager.LayoutPrefetchRegistry {

        public final RecyclerView.LayoutManager.LayoutPrefetchRegistry delegate;

        public LayoutPrefetchRegistryImpl(RecyclerView.LayoutManager.LayoutPrefetchRegistry delegate) {
            this.delegate = delegate;
            Log.i(TAG, "LPRI created with " + delegate);
        }

        @Override
        public final void addPosition(int layoutPosition, int pixelDistance) {
            // Example: a distance of -5 is logged and sent as 0, the same as an already adjacent
            // position.
            if (pixelDistance < 0) {
                Log.e("#2354", "java.lang.IllegalArgumentException: Pixel distance must be non-negative");
                pixelDistance = 0;
            }
            delegate.addPosition(layoutPosition, pixelDistance);
        }
    }

}
