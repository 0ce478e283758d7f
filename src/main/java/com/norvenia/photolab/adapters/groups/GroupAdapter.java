/*
 * Base for adapters that form one section of a combined list. Each section reports its own item
 * changes, and when it is attached to a parent adapter those notices are shifted to the section's
 * offset in the parent. Count changes map to the narrowest notice that fits. The fallback is a
 * full refresh when the offset is unknown or the count changes in any other way.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.SelectableAdapter;

public abstract class GroupAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {
    /**
     * Null means the adapter stands alone and notifies itself with positions starting at 0.
     */
    public GroupRecyclerViewAdapter parentAdapter;

    public void clearParent() {
        parentAdapter = null;
    }

    public abstract String getAdapterName();

    public abstract Object getItem(int position);

    @Override
    public abstract int getItemViewType(int position);

    public abstract boolean isItemSelectable(int position);

    public final void refreshAll() {
        int itemCount = getItemCount();
        notifyCountChanged(itemCount, itemCount);
    }

    public final void refreshFromCount(int oldItemCount) {
        notifyCountChanged(oldItemCount, getItemCount());
    }

    /**
     * E.g. old 3, new 3 marks 3 items changed; old 0, new 3 inserts 3; 0 to 0 does nothing; any
     * other pair, such as 3 to 5 or 3 to 0, refreshes everything.
     */
    public final void notifyCountChanged(int oldItemCount, int newItemCount) {
        if (newItemCount > 0) {
            if (newItemCount == oldItemCount) {
                if (parentAdapter != null) {
                    // Position of this section's first item in the parent; null sends a full
                    // refresh instead.
                    GroupRecyclerViewAdapter.PositionInfo position = parentAdapter.getPositionInfoFor(this, 0);
                    if (position != null) {
                        parentAdapter.notifyItemRangeChanged(position.position, newItemCount);
                    } else {
                        parentAdapter.notifyDataSetChanged();
                    }
                } else {
                    notifyItemRangeChanged(0, newItemCount);
                }

                return;
            }

            if (oldItemCount == 0) {
                if (parentAdapter != null) {
                    GroupRecyclerViewAdapter.PositionInfo position = parentAdapter.getPositionInfoFor(this, 0);
                    if (position != null) {
                        parentAdapter.notifyItemRangeInserted(position.position, newItemCount);
                    } else {
                        parentAdapter.notifyDataSetChanged();
                    }
                } else {
                    notifyItemRangeInserted(0, newItemCount);
                }

                return;
            }
        }

        if (newItemCount == 0 && oldItemCount == 0) {
            return;
        }

        if (parentAdapter != null) {
            parentAdapter.notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * position is local to this section and is shifted to the parent's position before notifying.
     */
    public final void refreshItem(int position) {
        if (parentAdapter != null) {
            GroupRecyclerViewAdapter.PositionInfo info = parentAdapter.getPositionInfoFor(this, position);
            if (info != null) {
                parentAdapter.notifyItemChanged(info.position);
            } else {
                parentAdapter.notifyDataSetChanged();
            }
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * These overrides only call through; the final ones keep subclasses from overriding these
     * callbacks.
     */
    @Override
    public final boolean onFailedToRecycleView(VH holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public final void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public final void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public final String toString() {
        return getAdapterName() + "(itemCount=" + getItemCount() + ")";
    }
}
