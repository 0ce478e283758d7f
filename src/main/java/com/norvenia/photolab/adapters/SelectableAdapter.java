/*
 * Base RecyclerView adapter that tracks one selected position and shows it on rows as a checked
 * state. It keeps the attached RecyclerView from attach until detach. setSelectedPosition uses it
 * to check visible rows directly, and it sends change notifications for rows that are not on
 * screen.
 */
package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.controls.statedview.StatedView;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ComputingLayout {
    /**
     * -1 means nothing is selected.
     */
    public int selectedPosition = -1;
    public RecyclerView recyclerView;
    /**
     * Set to true on every real change of selectedPosition; nothing in this class resets it.
     */
    public boolean selectionChanged = false;
    /**
     * Set by groups whose rows show the checked state when bound.
     */
    public boolean selectable;

    /**
     * A CheckedItemHolder takes precedence. Otherwise a StatedView item view is checked, and any
     * other holder is left untouched; null is ignored.
     */
    public static void setHolderChecked(RecyclerView.ViewHolder holder, boolean checked) {
        if (holder == null) {
            return;
        }

        if (holder instanceof GroupRecyclerViewAdapter.CheckedItemHolder) {
            ((GroupRecyclerViewAdapter.CheckedItemHolder) holder).setChecked(checked);
            return;
        }

        View itemView = holder.itemView;
        if (itemView instanceof StatedView) {
            ((StatedView) itemView).setChecked(checked);
        }
    }

    @Override
    public boolean isComputing() {
        // True while the RecyclerView is computing a layout, when RecyclerView does not allow
        // adapter notify calls.
        return recyclerView != null && recyclerView.isComputingLayout();
    }

    public void setSelectedPosition(int position) {
        // Passing the current position again changes nothing, not even selectionChanged.
        if (position == selectedPosition) {
            return;
        }
        selectionChanged = true;

        int oldPosition = selectedPosition;
        selectedPosition = position;

        // With no attached view only the fields change.
        if (recyclerView == null) {
            return;
        }

        // A visible old row is unchecked directly. An off-screen old position inside the item
        // range is rebound through notifyItemChanged, and a position past the end is ignored; the
        // new position below follows the same rule.
        if (oldPosition != -1) {
            RecyclerView.ViewHolder old = recyclerView.findViewHolderForAdapterPosition(oldPosition);
            if (old != null) {
                setHolderChecked(old, false);
            } else if (oldPosition < getItemCount()) {
                notifyItemChanged(oldPosition);
            }
        }

        if (position != -1) {
            RecyclerView.ViewHolder cur = recyclerView.findViewHolderForAdapterPosition(position);
            if (cur != null) {
                setHolderChecked(cur, true);
            } else if (position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
}
