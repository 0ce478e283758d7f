/*
 * Supplies a placeholder row without a click target whose height, on bind, is set to the host
 * RecyclerView's height minus offset, and reset to wrap content when the view is recycled.
 */
package com.norvenia.photolab.adapters.groups

import android.view.ViewGroup
import com.informe.barbify.R
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

public class OverscrollAdapter(
    activityOrFragment: ActivityOrFragment,
    private val offset: Int
) : LayoutAdapter(
    activityOrFragment,
    R.layout.photo_chooser_placeholder_item, null
) {
    /**
     * Computed once and cached; later binds reuse it even if the list's size changes.
     */
    private var height: Int? = null

    override fun getAdapterName(): String = TAG

    override fun onBindViewHolder(holder: LayoutAdapterHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // E.g. a list 1800 px tall with offset 300 gives 1500; with no attached recyclerView the
        // row keeps its layout height.
        val newHeight = height ?: recyclerView?.height?.minus(offset)?.also { height = it }
        newHeight?.also { height ->
            val layoutParams = holder.itemView.layoutParams
            // Params are reassigned only when the height differs, since setting them requests a
            // new layout.
            if (layoutParams != null && layoutParams.height != height) {
                layoutParams.height = height
                holder.itemView.layoutParams = layoutParams
            }
        }
    }

    override fun onViewRecycled(holder: LayoutAdapterHolder) {
        super.onViewRecycled(holder)
        val layoutParams = holder.itemView.layoutParams
        // Restores wrap content so a pooled view does not carry the stretched height into its next
        // use.
        if (layoutParams != null
            && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT
        ) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.layoutParams = layoutParams
        }
        holder.recycle()
    }

    companion object {
        val TAG = KtUtils.getTag(OverscrollAdapter::class)
    }
}
