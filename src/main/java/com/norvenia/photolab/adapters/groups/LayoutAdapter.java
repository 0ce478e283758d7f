/*
 * Inserts a single row, inflated from one layout resource, into a grouped list. A visibility flag
 * shows or hides it by setting the item count to 1 or 0. Taps on the whole row, or on one child
 * view picked by id, go to the listener given at construction. Visibility changes notify through
 * the group's count-change logic. A change made while the RecyclerView is computing a layout is
 * posted to run afterwards.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class LayoutAdapter extends SingleGroupAdapter<LayoutAdapter.LayoutAdapterHolder> {

    public static class LayoutAdapterHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {

        /**
         * The view that receives clicks, chosen on each bind; recycle uses it to remove the
         * handler.
         */
        public View contentView;
        public OnItemClickListener clickListener;

        public LayoutAdapterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void recycle() {
            clickListener = null;
            if (contentView != null) {
                contentView.setOnClickListener(null);
            }
        }

        @Override
        public void onClick(View v) {
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }

    public static final String TAG = UtilsCommon.getTag("LayoutAdapter");

    public final LayoutInflater inflater;
    /**
     * Null makes the whole row the click target; otherwise the child with this id is the target.
     */
    public final Integer childViewId;
    public final OnItemClickListener clickListener;
    /**
     * The deferred visibility change waiting to run, or null when none is waiting.
     */
    public Runnable pendingRunnable;

    public int layoutRes;
    public boolean visible;

    public LayoutAdapter(ActivityOrFragment activityOrFragment, int layoutRes, OnItemClickListener clickListener) {
        // Visible at start, with the whole row as click target.
        this(activityOrFragment, layoutRes, true, null, clickListener);
    }

    public LayoutAdapter(ActivityOrFragment activityOrFragment, int layoutRes, Integer childViewId, OnItemClickListener clickListener) {
        this(activityOrFragment, layoutRes, true, childViewId, clickListener);
    }

    public LayoutAdapter(ActivityOrFragment activityOrFragment, int layoutRes) {
        // Hidden at start, with no click listener.
        this(activityOrFragment, layoutRes, false, null, null);
    }

    public LayoutAdapter(ActivityOrFragment activityOrFragment, int layoutRes, boolean visible, Integer childViewId, OnItemClickListener clickListener) {
        this.inflater = LayoutInflater.from(activityOrFragment.requireContext());
        this.layoutRes = layoutRes;
        this.childViewId = childViewId;
        this.visible = visible;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // The layout id serves as the view type, so this row only reuses holders inflated from the
        // same layout.
        return layoutRes;
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public LayoutAdapter.LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(layoutRes, parent, false);
        return new LayoutAdapter.LayoutAdapterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LayoutAdapter.LayoutAdapterHolder holder, int position) {
        holder.contentView = childViewId == null ? holder.itemView : holder.itemView.findViewById(childViewId);
        // With no listener, the view gets no click handler at all.
        holder.contentView.setOnClickListener(clickListener == null ? null : holder);
        holder.clickListener = clickListener;
    }

    @Override
    public void onViewRecycled(LayoutAdapter.LayoutAdapterHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    public final void setVisible(final boolean visible) {
        final RecyclerView recyclerView = this.recyclerView;
        final Runnable pendingRunnable = this.pendingRunnable;

        // Any earlier deferred change is cancelled, so the latest call decides the state.
        if (pendingRunnable != null) {
            if (recyclerView != null) {
                recyclerView.removeCallbacks(pendingRunnable);
            }

            this.pendingRunnable = null;
        }

        if (this.visible != visible) {
            if (recyclerView == null || !recyclerView.isComputingLayout()) {
                int oldItemCount = getItemCount();
                this.visible = visible;
                // Notifies using the count from before the flag changed, e.g. 1 to 0 when hiding.
                refreshFromCount(oldItemCount);
            } else {
                // Changing the item count during a layout pass is not allowed, so defer it
                this.pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Keeps a runnable that was replaced or cancelled after posting from
                        // applying a stale value.
                        if (LayoutAdapter.this.pendingRunnable != this) {
                            return;
                        }
                        // setVisible clears this runnable first, then applies the change now if
                        // layout has finished.
                        setVisible(visible);
                        LayoutAdapter.this.pendingRunnable = null;
                    }
                };
                recyclerView.post(this.pendingRunnable);
            }
        }
    }

}
