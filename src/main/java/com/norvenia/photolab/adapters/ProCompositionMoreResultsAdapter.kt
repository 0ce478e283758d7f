/*
 * Adds one static full-width row from pro_composition_more_results when showMoreResults is true,
 * and no rows otherwise.
 */
package com.norvenia.photolab.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.informe.barbify.R
import com.norvenia.photolab.adapters.groups.SingleGroupAdapter
import com.norvenia.stickers.utils.UtilsCommon

class ProCompositionMoreResultsAdapter : SingleGroupAdapter<RecyclerView.ViewHolder>() {

    /**
     * Read through getItemCount, and changing it does not notify the adapter by itself.
     */
    var showMoreResults = false

    override fun getAdapterName() = TAG

    override fun getItemViewType(position: Int) = R.layout.pro_composition_more_results

    /**
     * Either 0 or 1, so the bound position is always 0.
     */
    override fun getItemCount() = if (showMoreResults) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.pro_composition_more_results, parent, false)
        val layoutParams = StaggeredGridLayoutManager.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // Full span makes the row cross every column of a StaggeredGridLayoutManager instead of
        // filling one cell.
        layoutParams.isFullSpan = true
        view.layoutParams = layoutParams
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Static layout, nothing to bind
    }

    /**
     * Holds the inflated view only, since there is nothing to look up.
     */
    class ViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {}

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("ProCompositionMoreResultsAdapter")
    }
}
