/*
 * Adds the same pixel inset on all four sides of every item, so neighbours end up twice the inset
 * apart.
 */
package com.norvenia.photolab.adapters.groups

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

class InsetItemDecoration(val inset: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        position: Int,
        parent: RecyclerView,
    ) {
        outRect.set(inset, inset, inset, inset)
    }
}
