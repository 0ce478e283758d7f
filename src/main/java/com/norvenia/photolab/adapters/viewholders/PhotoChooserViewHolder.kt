/*
 * Holds one photo chooser cell whose root view acts as the click target, the long-click target
 * and, if it implements StatedView, the state view for MultiChoiceController. Clicks go to an
 * optional OnItemClickListener, and recycle() clears that listener. The three-argument constructor
 * inflates any layout without attaching it to the parent; the two-argument one uses the default
 * photo item layout.
 */
package com.norvenia.photolab.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.informe.barbify.R
import com.norvenia.photolab.adapters.MultiChoiceController
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.statedview.StatedView
import com.norvenia.stickers.adapters.RecycledView

class PhotoChooserViewHolder(view: View) :
    MultiChoiceController.MultiChoiceViewHolder(view, view, view as? StatedView),
    RecycledView {

    /**
     * The layout must contain a view with android.R.id.icon, or this non-null field fails at
     * construction.
     */
    @JvmField val icon: ImageView = itemView.findViewById(android.R.id.icon)

    @JvmField var clickListener: OnItemClickListener? = null

    constructor(
        parent: ViewGroup, layoutInflater: LayoutInflater,
        layout: Int
    ) : this(layoutInflater.inflate(layout, parent, false))

    constructor(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ) : this(parent, layoutInflater, R.layout.photo_chooser_image_item)

    init {
        itemView.setOnClickListener(this)
    }

    override fun recycle() {
        clickListener = null
    }

    override fun onClick(v: View) {
        clickListener?.onItemClick(this, v)
    }

    /**
     * Returning false leaves long presses unconsumed, so this holder starts nothing on a long
     * press.
     */
    override fun onLongClick(view: View?): Boolean {
        return false
    }
}
