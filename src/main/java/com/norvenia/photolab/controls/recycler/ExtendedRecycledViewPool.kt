/*
 * A recycled view pool that keeps up to 100 spare holders of view type 0.
 */
package com.norvenia.photolab.controls.recycler

import androidx.recyclerview.widget.RecyclerView

class ExtendedRecycledViewPool : RecyclerView.RecycledViewPool() {

    init {
        setMaxRecycledViews(0, 100)
    }

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        super.putRecycledView(scrap)
    }
}
