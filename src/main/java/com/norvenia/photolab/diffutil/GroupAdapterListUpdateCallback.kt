/*
 * Forwards DiffUtil update events for a GroupAdapter to that adapter, or to its parent adapter at
 * translated positions when it is nested. All four callbacks follow the same pattern. A local
 * position is mapped through getPositionInfoFor, and if mapping fails the parent falls back to a
 * full notifyDataSetChanged.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.groups.GroupAdapter

class GroupAdapterListUpdateCallback(
        private val adapter: GroupAdapter<out RecyclerView.ViewHolder>
) : ListUpdateCallback {

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        val parent = adapter.parentAdapter
        if (parent != null) {
            // Only the start position is translated and the count is reused unchanged, so the
            // range stays contiguous in the parent's positions.
            val pi = parent.getPositionInfoFor(adapter, position)
            if (pi != null) {
                parent.notifyItemRangeChanged(pi.position, count, payload)
            } else {
                parent.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeChanged(position, count, payload)
        }
    }

    override fun onInserted(position: Int, count: Int) {
        val parent = adapter.parentAdapter
        if (parent != null) {
            val pi = parent.getPositionInfoFor(adapter, position)
            if (pi != null) {
                parent.notifyItemRangeInserted(pi.position, count)
            } else {
                parent.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeInserted(position, count)
        }
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        val parent = adapter.parentAdapter
        if (parent != null) {
            // Both ends must map, because a move cannot be expressed in parent positions if either
            // one fails, and then the whole parent is refreshed.
            val from = parent.getPositionInfoFor(adapter, fromPosition)
            val to = parent.getPositionInfoFor(adapter, toPosition)
            if (from != null && to != null) {
                parent.notifyItemMoved(from.position, to.position)
            } else {
                parent.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onRemoved(position: Int, count: Int) {
        val parent = adapter.parentAdapter
        if (parent != null) {
            val pi = parent.getPositionInfoFor(adapter, position)
            if (pi != null) {
                parent.notifyItemRangeRemoved(pi.position, count)
            } else {
                parent.notifyDataSetChanged()
            }
        } else {
            // Without a parent, positions are already the adapter's own and pass through
            // unchanged.
            adapter.notifyItemRangeRemoved(position, count)
        }
    }
}
