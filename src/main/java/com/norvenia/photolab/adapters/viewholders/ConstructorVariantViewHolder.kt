/*
 * Holds one constructor variant item whose root view is itself a ForegroundImageView, and passes
 * clicks on it, with this holder and the clicked view, to an optional OnItemClickListener.
 * recycle() drops the listener, so a reused holder never reports to one set for an earlier bind.
 */
package com.norvenia.photolab.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.informe.barbify.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.ForegroundImageView
import com.norvenia.stickers.adapters.RecycledView

class ConstructorVariantViewHolder(view: View) : RecyclerView.ViewHolder(view), RecycledView, View.OnClickListener {

    companion object {
        const val VIEW_TYPE = 0
    }

    /**
     * The cast throws ClassCastException if the inflated or passed root is not a
     * ForegroundImageView.
     */
    @JvmField val image: ForegroundImageView = view as ForegroundImageView

    @JvmField var clickListener: OnItemClickListener? = null

    constructor(layoutInflater: LayoutInflater, parent: ViewGroup) :
            this(layoutInflater.inflate(R.layout.item_constructor_variant, parent, false))

    init {
        image.setOnClickListener(this)
    }

    override fun recycle() {
        clickListener = null
    }

    override fun onClick(v: View) {
        clickListener?.onItemClick(this, v)
    }
}
