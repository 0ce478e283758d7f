/*
 * A RecyclerView that toggles two optional views based on its adapter. The placeholder shows while
 * the recycler is visible with no adapter. The empty view shows while the adapter has no items,
 * unless it is a DataLoading adapter that reports it cannot load more. updateEmptyState recomputes
 * both whenever the adapter, either view, the recycler's visibility or the adapter's data changes;
 * data changes arrive through an observer that setAdapter moves from the old adapter to the new
 * one.
 */
package com.norvenia.photolab.controls.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.loaders.DataLoading;

public class EmptyRecyclerView extends ExtendedRecyclerView {
    /**
     * Shown by updateEmptyState for an adapter with no items; null means there is no empty view to
     * manage.
     */
    public View emptyView;
    /**
     * Null means there is no placeholder to manage.
     */
    public View placeholderView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old adapter is read and unregistered before super.setAdapter, since afterwards
     * getAdapter returns the new one; only the current adapter then notifies the observer.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterDataObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(View v) {
        this.emptyView = v;
        updateEmptyState();
    }

    /**
     * Placeholder is shown while no adapter is set
     */
    public void setPlaceholderView(View v) {
        this.placeholderView = v;
        updateEmptyState();
    }

    /**
     * Subtracted from the adapter's item count; at 0 the raw count is used.
     */
    public final static int initialValue = 0;

    /**
     * Returns early when neither view is set. When the recycler itself is not VISIBLE, both views
     * are hidden.
     */
    public final void updateEmptyState() {
        if (this.emptyView == null && this.placeholderView == null) {
            return;
        }
        int viewEmptyState = View.GONE;
        int placeHolderState = View.GONE;
        if (getVisibility() == View.VISIBLE) {
            final Adapter adapter = getAdapter();
            placeHolderState = View.VISIBLE;
            if (adapter != null) {
                int count = adapter.getItemCount() - initialValue;
                // Example: a DataLoading adapter with 0 items and canLoadMore false hides both
                // views, while a plain adapter with 0 items shows the empty view.
                if ((adapter instanceof DataLoading && !((DataLoading) adapter).canLoadMore())
                        || count > 0) {
                    viewEmptyState = View.GONE;
                    placeHolderState = View.GONE;
                } else {
                    viewEmptyState = View.VISIBLE;
                    placeHolderState = View.GONE;
                }
            }
        }
        // setVisibility is called only when the value actually changes.
        if (emptyView != null && emptyView.getVisibility() != viewEmptyState) {
            emptyView.setVisibility(viewEmptyState);
        }
        if (placeholderView != null && placeholderView.getVisibility() != placeHolderState) {
            placeholderView.setVisibility(placeHolderState);
        }
    }

    /**
     * Item moves are not handled because they do not change the item count.
     */
    final public AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        public void onChanged() {
            updateEmptyState();
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateEmptyState();
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    /**
     * With an adapter, ExtendedRecyclerView's scrolling switch still applies.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        //without an adapter touch events are not consumed and go to the parent
        return getAdapter() != null && super.onTouchEvent(e);
    }

    /**
     * Recomputed because hiding the recycler must also hide both managed views.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateEmptyState();
    }
}
