/*
 * Completes a drag-and-drop move after the drag ends, using the start position kept on the shared
 * touch callback. If the item landed somewhere else, it refreshes the whole adapter and reports
 * the move to the adapter's drag listener. If the item landed where it began, it only rebinds the
 * dragged holder. It then resets the start position to -1 for the next drag.
 */
package com.norvenia.photolab.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Posted after a drag ends to finish the move on the adapter reached through owner.adapter.
 */
public final class DragDropRunnable implements Runnable {

    public final PhotoChooserMultiSelectAdapter.TouchCallback owner;
    public final int position;
    public final RecyclerView.ViewHolder holder;

    public DragDropRunnable(PhotoChooserMultiSelectAdapter.TouchCallback owner,
                            int position,
                            RecyclerView.ViewHolder holder) {
        super();
        this.owner = owner;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void run() {
        PhotoChooserMultiSelectAdapter outer = owner.adapter;
        // Nothing runs once the context is destroyed, so the start position is not reset on this
        // path.
        if (UtilsCommon.isDestroyed(outer.context)) {
            return;
        }

        try {
            int dragStartPosition = owner.dragStartPosition;
            int to = position;
            // -1 means no start was recorded; e.g. start 2 and drop 5 reports a move, while start
            // 5 and drop 5 only rebinds.
            if (dragStartPosition != -1 && dragStartPosition != to) {
                outer.notifyDataSetChanged();

                DragNDropListener dragNDropListener = outer.dragNDropListener;
                if (dragNDropListener != null) {
                    dragNDropListener.onItemMoved(owner.dragStartPosition, to);
                }
            } else {
                if (holder instanceof PhotoChooserMultiSelectAdapter.ItemViewHolder) {
                    outer.onBindViewHolder((PhotoChooserMultiSelectAdapter.ItemViewHolder) holder, to);
                }
            }

            owner.dragStartPosition = -1;
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
