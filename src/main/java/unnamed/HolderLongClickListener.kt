/*
 * Forwards a long click to the view holder's long-click listener, returning false when none is set
 * so the click is not consumed.
 */
package unnamed

import android.view.View

import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.groups.PersonAdapter

class HolderLongClickListener(
    val holder: PersonAdapter.ViewHolder
) :
    View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val longClickListener: OnItemClickListener.OnItemLongClickListener? = holder.longClickListener
        return if (longClickListener != null) longClickListener.onItemLongClick(holder, v) else false
    }
}
