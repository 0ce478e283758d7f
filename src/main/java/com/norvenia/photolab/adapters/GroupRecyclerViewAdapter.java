/*
 * Combines an ordered list of child GroupAdapters into one RecyclerView adapter whose positions
 * run through each child in turn. getPositionInfo maps each global position to a child and a local
 * position, and the view type, create, bind, recycle and id callbacks are forwarded to that child
 * with the local position. Two maps remember which child reported each view type and which child
 * bound each holder, so creation and recycling reach the right child. Stable ids carry the child's
 * index in their top bits.
 */
package com.norvenia.photolab.adapters;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class GroupRecyclerViewAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    public final String tag = UtilsCommon.getTag("GroupRecyclerViewAdapter");
    public final String name;
    public final ArrayList<GroupAdapter> adapters;
    /**
     * Filled by getItemViewType and read by onCreateViewHolder; when more than one child returns
     * the same view type, the child that reported it most recently is kept.
     */
    public final HashMap<Integer, GroupAdapter> viewTypeAdapters = new HashMap<>();
    /**
     * Records which child bound each holder so onViewRecycled can hand the holder back even when
     * it no longer has a position; entries are removed on recycle.
     */
    public final HashMap<RecyclerView.ViewHolder, GroupAdapter> holderAdapters = new HashMap<>();
    /**
     * Number of high id bits reserved for the child index, fixed at construction from the child
     * count.
     */
    public final int idShift;
    /**
     * When set, stable ids use the child's local position instead of the child's own getItemId.
     */
    public boolean positionAsId;

    public GroupRecyclerViewAdapter(String name, List<GroupAdapter> adapters) {
        this.name = name;
        this.adapters = new ArrayList<>(adapters);

        // Picks the fewest bits that hold every child index: 0 or 1 child needs 0 bits, 2 need 1,
        // 3 or 4 need 2, 5 to 8 need 3, and 9 or more get 8.
        int idShift = 8;
        if (this.adapters.size() < 2) {
            idShift = 0;
        } else if (this.adapters.size() < 3) {
            idShift = 1;
        } else if (this.adapters.size() < 5) {
            idShift = 2;
        } else if (this.adapters.size() < 9) {
            idShift = 3;
        }
        this.idShift = idShift;

        // Stable ids are turned on only when every child reports them; the same loop links each
        // child back to this parent.
        boolean hasStableIds = true;
        for (GroupAdapter adapter : this.adapters) {
            hasStableIds &= adapter.hasStableIds();
            adapter.parentAdapter = this;
        }
        if (hasStableIds) {
            setHasStableIds(true);
        }
    }

    /**
     * Only delegates to the superclass; being final, it cannot be overridden by subclasses.
     */
    @Override
    @Deprecated
    public final void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * The total is recomputed from the children on every call rather than cached.
     */
    @Override
    public final int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter child : adapters) {
            count += child.getItemCount();
        }
        return count;
    }

    @Override
    public final long getItemId(int position) {
        if (hasStableIds()) {
            PositionInfo info = getPositionInfo(position);
            if (info != null) {
                long itemId = positionAsId ? info.localPosition : info.adapter.getItemId(info.localPosition);
                // With no reserved bits the child's id passes through unchanged. Otherwise, with
                // idShift 2, group 3 and item id 5, the shifts clear the top two bits of 5 and the
                // result is (3L << 62) | 5; an item id of -1 stays -1.
                if (idShift < 1) return itemId;

                // the group index is stored in the top idShift bits of the id
                return itemId != -1 ? ((((long) info.groupIndex) << (64 - idShift)) | (((itemId << idShift) >>> idShift))) : -1;
            }
        }

        // Also returned when stable ids are off or the position maps to no child.
        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemViewType(int position) {
        PositionInfo info = getPositionInfo(position);

        // Positions outside every child get Integer.MAX_VALUE, which onCreateViewHolder treats as
        // the marker for a placeholder.
        if(info == null) {
            return Integer.MAX_VALUE;
        }

        int localViewType = info.adapter.getItemViewType(info.localPosition);
        // Remembered because onCreateViewHolder receives only the type and must ask the same child
        // to create the holder.
        viewTypeAdapters.put(localViewType, info.adapter);
        return localViewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type never reported by getItemViewType, or the MAX_VALUE marker, has no entry and
        // falls through to the placeholder.
        RecyclerView.Adapter adapter = (viewType != Integer.MAX_VALUE) ? viewTypeAdapters.get(viewType) : null;
        if (adapter != null) {
            return adapter.onCreateViewHolder(parent, viewType);
        } else {
            // unknown view type: empty placeholder holder
            return new FallbackViewHolder(new FrameLayout(parent.getContext()));
        }
    }

    @Override
    public final boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        Objects.toString(holder);
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Prefers the child recorded at bind time; removing the entry keeps the map from holding
        // on to recycled holders.
        GroupAdapter adapter = holderAdapters.remove(holder);
        if (adapter != null) {
            adapter.onViewRecycled(holder);
            return;
        }

        // Falls back to finding the child from the holder's current position when no owner was
        // recorded.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            PositionInfo info = getPositionInfo(position);
            if (info != null && info.localPosition != RecyclerView.NO_POSITION) {
                info.adapter.onViewRecycled(holder);
                return;
            }
        }

        // When no owning child is found, a holder that can recycle itself does so directly.
        if (holder instanceof RecycledView) {
            ((RecycledView) holder).recycle();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Clears a leftover pressed state so a reused view is not bound looking pressed.
        if (holder.itemView.isPressed()) {
            holder.itemView.setPressed(false);
        }

        PositionInfo info = getPositionInfo(position);

        // An unmapped position leaves the holder unbound and unrecorded.
        if (info == null) return;

        // Recorded before the child binds so onViewRecycled can route this holder back to it.
        holderAdapters.put(holder, info.adapter);
        info.adapter.onBindViewHolder(holder, info.localPosition);

        // The checked state compares the global position with selectedPosition; this flag and
        // field are inherited from SelectableAdapter.
        if (selectionChanged) {
            setHolderChecked(holder, position == selectedPosition);
        }

        Utils.setListItemDescription(holder, position);
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each child also receives the attach and detach callbacks, after the parent's own
        // handling.
        for (GroupAdapter adapter : adapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (GroupAdapter adapter : adapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Walks the children in order, subtracting each count until the remainder fits. With counts 3,
     * 0 and 4, position 5 passes the first (remainder 2), passes the empty second, and lands in
     * the third with group index 2 and local position 2. A position past the total prints a stack
     * trace and returns null rather than throwing; a negative one matches the first child and
     * keeps its negative local position.
     */
    public final PositionInfo getPositionInfo(int globalPosition) {
        int globalIndex = 0;
        int localPosition = globalPosition;
        for (GroupAdapter adapter : adapters) {
            int size = adapter.getItemCount();
            if (localPosition < size) {
                return new PositionInfo(globalPosition, globalIndex, adapter, localPosition);
            }
            globalIndex += 1;
            localPosition -= size;
        }

        new IllegalStateException("Invalid position: "
                + globalPosition + ", " + toString())
                .printStackTrace();

        return null;
    }

    /**
     * Reverse of getPositionInfo: the global position is the sum of the counts of the children
     * before the given one plus the local position, so with counts 3, 0 and 4, local position 1 in
     * the third child is global 4. Children are matched by identity; one not in the list prints a
     * stack trace and gives null.
     */
    public final PositionInfo getPositionInfoFor(GroupAdapter adapter, int adapterLocalPosition) {
        int globalIndex = 0;
        int localAdapterIndex = 0;
        for (GroupAdapter a : adapters) {
            if (a == adapter) {
                return new PositionInfo(localAdapterIndex + adapterLocalPosition, globalIndex, adapter, adapterLocalPosition);
            }
            globalIndex += 1;
            localAdapterIndex += a.getItemCount();
        }

        new IllegalStateException("Invalid group: " + adapter.getAdapterName()
                + "Invalid position: "
                + (localAdapterIndex + adapterLocalPosition) + ", " + toString())
                .printStackTrace();

        return null;
    }

    /**
     * Calls clearParent on every child; nothing else is reset here.
     */
    public final void refreshGroups() {
        for (GroupAdapter child : adapters) {
            child.clearParent();
        }
    }

    @Override
    public final String toString() {
        // Produces the name, the tag, '@' and the hex hash code, then each child's own string in
        // brackets separated by commas; the lookup methods put this in their error traces.
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(' ').append(tag)
                .append('@').append(Integer.toHexString(hashCode()))
                .append('[');
        boolean first = true;
        for (GroupAdapter adapter : adapters) {
            if (!first) {
                builder.append(", ");
            } else {
                first = false;
            }
            builder.append(adapter.toString());
        }
        return builder.append(']').toString();
    }

    /**
     * Result of a position lookup: the global position, the child's index in adapters, the child,
     * and the position inside that child.
     */
    public static class PositionInfo {
        public final int position;
        public final int groupIndex;
        public final GroupAdapter adapter;
        public final int localPosition;

        public PositionInfo(int position, int groupIndex, GroupAdapter adapter, int localPosition) {
            this.position = position;
            this.groupIndex = groupIndex;
            this.adapter = adapter;
            this.localPosition = localPosition;
        }
    }

    public interface CheckedItemHolder {
        void setChecked(boolean checked);
    }
}
