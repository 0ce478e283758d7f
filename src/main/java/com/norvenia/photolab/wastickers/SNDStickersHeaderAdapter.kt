/*
 * Adapter for the sticker screen's header row, built on LayoutAdapter with a fixed layout,
 * drawer_toggle_btn and the given listener. On bind, showHamburger picks either a hamburger or a
 * close icon for the toggle. The sticker title is revealed only in the close-icon case.
 */
package com.norvenia.photolab.wastickers

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.informe.barbify.R
import com.norvenia.photolab.adapters.groups.LayoutAdapter
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import unnamed.ListenerEventAdapter

class SNDStickersHeaderAdapter(listener: ListenerEventAdapter, activityOrFragment: ActivityOrFragment, val showHamburger: Boolean) :
    LayoutAdapter(activityOrFragment, R.layout.snd_sticker_title_item, R.id.drawer_toggle_btn, listener) {

    companion object {
        @JvmField
        val ADAPTER_TAG = KtUtils.tagOf(SNDStickersHeaderAdapter::class)
    }

    override fun getAdapterName(): String {
        return ADAPTER_TAG
    }

    override fun onBindViewHolder(holder: LayoutAdapter.LayoutAdapterHolder, position: Int) {
        // The base bind runs first, so the icon and title set below are applied after it.
        super.onBindViewHolder(holder, position)
        val drawerToggle: ImageView = holder.itemView.findViewById<ImageButton>(R.id.drawer_toggle_btn)
        drawerToggle.setImageResource(if(showHamburger) R.drawable.ic_menu_hamburger_gray else R.drawable.ic_close_grey)
        // showHamburger is fixed per adapter, so every bind takes the same branch. With the
        // hamburger, the title keeps whatever visibility the layout gives it.
        if(!showHamburger){
            holder.itemView.findViewById<View>(R.id.sticker_title).visibility = View.VISIBLE
        }
    }

}
