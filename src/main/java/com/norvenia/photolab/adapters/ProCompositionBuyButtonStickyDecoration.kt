/*
 * Pins a separately held buy button under adapter item 0 while that item is on screen, and at the
 * top of the list once item 0 scrolls away. getItemOffsets leaves a gap above item 1 as tall as
 * the button, so the button must already be measured. onDrawOver then lays the button out again on
 * every draw pass.
 */
package com.norvenia.photolab.adapters

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ProCompositionBuyButtonStickyDecoration(val buyButtonView: View) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val itemPosition = parent.getChildAdapterPosition(view)
        if (itemPosition == 1) {
            outRect.top = buyButtonView.measuredHeight
        }
    }

    override fun onDrawOver(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDrawOver(c, parent, state)

        if (parent.childCount == 0 || parent.adapter == null) {
            return
        }

        val firstView = parent.getChildAt(0)
        val firstViewInsetsTop =
            if (parent.getChildAdapterPosition(firstView) == 0) firstView.bottom else 0
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight - left

        buyButtonView.layout(
            0, firstViewInsetsTop, right,
            firstViewInsetsTop + buyButtonView.measuredHeight
        )
    }
}
