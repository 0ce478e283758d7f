/*
 * Adds multi-selection to a RecyclerView whose holders extend MultiChoiceViewHolder. A long press
 * on a checkable row selects it and starts the selection. While any row is selected, a plain click
 * toggles rows instead of running the holder's own click, and removing the last row ends the
 * selection. selectedPositions stores positions local to the child adapter when the list uses
 * GroupRecyclerViewAdapter, or adapter positions otherwise. Each change is reported through
 * OnMultiChoiceListener and refreshes the affected row.
 */
package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class MultiChoiceController<VH extends MultiChoiceController.MultiChoiceViewHolder> {

    /**
     * Set only when the wrapped adapter is a GroupAdapter; notifySelectedItems needs it to turn
     * stored local positions back into global ones.
     */
    public final GroupAdapter<VH> groupAdapter;
    /**
     * A list passed to the constructor is used as-is rather than copied, so the caller sees every
     * change to it.
     */
    public final ArrayList<Integer> selectedPositions;
    public final OnMultiChoiceListener listener;

    public MultiChoiceController(RecyclerView.Adapter<VH> adapter, OnMultiChoiceListener listener, ArrayList<Integer> positions) {
        groupAdapter = (adapter instanceof GroupAdapter) ? (GroupAdapter) adapter : null;
        this.listener = listener;
        selectedPositions = positions == null ? new ArrayList<>() : positions;
    }

    /**
     * Wires click and long-click handling for one holder and shows its checked state, so it is
     * meant to run on each bind. position must be in the same space as selectedPositions, which is
     * the child's local position under a GroupRecyclerViewAdapter. Without a clickableView nothing
     * is wired and the checked state is not set either.
     */
    public final void bindHolder(final RecyclerView recyclerView, final VH holder, final int position, final boolean longClickViaClick) {
        if (holder.clickableView == null) return;

        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                if (UtilsCommon.shouldSkipClick(v)) return false;

                int adapterPosition = holder.getAdapterPosition();
                int selectionPosition = adapterPosition;
                // Under a GroupRecyclerViewAdapter the global position becomes the child's local
                // position, the space selectedPositions uses; an unmapped position turns into
                // NO_POSITION and selects nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter instanceof GroupRecyclerViewAdapter) {
                        GroupRecyclerViewAdapter.PositionInfo info = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(adapterPosition);
                        selectionPosition = (info != null) ? info.localPosition : RecyclerView.NO_POSITION;
                    }
                }

                boolean selected = false;

                if (selectionPosition != RecyclerView.NO_POSITION) {
                    // A row that is already selected is left alone, and the press returns false.
                    if (!selectedPositions.contains(selectionPosition)) {
                        if (!holder.isCheckable()) {
                            listener.onSelectionBlocked();
                            return false;
                        }

                        selected = true;
                        selectedPositions.add(selectionPosition);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // notifyItemChanged takes the global position, while the list stores
                            // the local one.
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        // A size of 1 right after adding means this press began the selection.
                        if (selectedPositions.size() == 1) {
                            listener.onSelectionStarted();
                        }

                        listener.onSelectionCountChanged(selectedPositions.size());
                    }
                }

                // True only when this press added a row, which consumes the long press.
                return selected;
            }
        };

        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedCount = selectedPositions.size();

                // With nothing selected, a click is handled as an ordinary click below.
                if (selectedCount > 0) {
                    int adapterPosition = holder.getAdapterPosition();
                    int selectionPosition = adapterPosition;
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter instanceof GroupRecyclerViewAdapter) {
                            GroupRecyclerViewAdapter.PositionInfo info = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(adapterPosition);
                            selectionPosition = (info != null) ? info.localPosition : RecyclerView.NO_POSITION;
                        }
                    }

                    if (selectionPosition != RecyclerView.NO_POSITION) {
                        if (!holder.isCheckable()) {
                            listener.onSelectionBlocked();
                            return;
                        }

                        // Boxing makes this remove(Object), which removes the value rather than
                        // the element at that index: with [4, 0] selected, clicking row 0 removes
                        // the value 0 and leaves [4].
                        if (selectedPositions.remove((Integer) selectionPosition)) {
                            // selectedCount was read before the removal, so 1 here means the list
                            // is now empty.
                            if (selectedCount == 1) {
                                listener.onSelectionEnded();
                            } else {
                                listener.onSelectionCountChanged(selectedPositions.size());
                            }
                        } else {
                            // Adding while a selection is active reports only the new count, not a
                            // new start.
                            selectedPositions.add(selectionPosition);
                            listener.onSelectionCountChanged(selectedPositions.size());
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        // A toggle never reaches holder.onClick.
                        return;
                    }
                }

                // A plain click can start a selection here, for lists that use a click in place of
                // the long press; holder.onClick still runs afterwards.
                if (longClickViaClick) {
                    longClickListener.onLongClick(v);
                }

                holder.onClick(v);
            }
        });

        // This replaces the long-click listener the holder set on itself in its constructor.
        if (!longClickViaClick) {
            holder.clickableView.setOnLongClickListener(longClickListener);
        }

        if (holder.statedView != null) {
            holder.statedView.setChecked(selectedPositions.contains(position));
        }
    }

    /**
     * Undoes bindHolder for a holder being recycled: the holder's own listeners are restored, it
     * is shown unchecked, and a RecycledView also recycles itself.
     */
    public static void resetHolder(MultiChoiceViewHolder holder) {
        if (holder.clickableView != null) {
            holder.clickableView.setOnClickListener(holder);
            holder.clickableView.setOnLongClickListener(holder);
        }

        if (holder.statedView != null) {
            holder.statedView.setChecked(false);
        }

        if (holder instanceof RecycledView) {
            ((RecycledView) holder).recycle();
        }
    }

    /**
     * Clears the whole selection and refreshes each row that was selected. The list is copied
     * before clearing so rebinding sees nothing selected. The selection is cleared even when
     * recyclerView is null, and no listener callback fires here. In a grouped list the stored
     * positions are mapped back to global ones through groupAdapter, and they are skipped when
     * groupAdapter is not one of the list's children.
     */
    public final void notifySelectedItems(RecyclerView recyclerView) {
        ArrayList<Integer> list = (ArrayList<Integer>) selectedPositions.clone();
        selectedPositions.clear();

        if (recyclerView == null)
            return;

        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();

        if ((groupAdapter != null) && (rvAdapter instanceof GroupRecyclerViewAdapter)) {
            GroupRecyclerViewAdapter adapter = (GroupRecyclerViewAdapter) rvAdapter;
            for (int position : list) {
                GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfoFor(groupAdapter, position);
                int gp = (info != null) ? info.position : RecyclerView.NO_POSITION;
                if (gp != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(gp);
                }
            }
        } else if (rvAdapter != null) {
            // Here the stored positions are used directly as adapter positions.
            for (int position : list) {
                rvAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Within a selection, started fires once when the first row is added, count changes follow
     * each toggle, and ended fires when a click removes the last row; blocked fires when a
     * non-checkable row is pressed.
     */
    public interface OnMultiChoiceListener {

        void onSelectionStarted();

        void onSelectionEnded();

        void onSelectionCountChanged(int count);

        void onSelectionBlocked();
    }

    /**
     * Its constructor makes clickableView clickable and sets the holder as its click and
     * long-click listener; bindHolder replaces those listeners and resetHolder restores them.
     */
    public static abstract class MultiChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final View clickableView;
        public final StatedView statedView;

        public MultiChoiceViewHolder(View itemView, View clickableView, StatedView statedView) {
            super(itemView);

            this.clickableView = clickableView;
            if (this.clickableView != null) {
                this.clickableView.setClickable(true);
                this.clickableView.setOnClickListener(this);
                this.clickableView.setOnLongClickListener(this);
            }

            this.statedView = statedView;
        }

        /**
         * A row can be selected only if it has a StatedView to show the checked state.
         */
        public boolean isCheckable() {
            return this.statedView != null;
        }
    }
}
