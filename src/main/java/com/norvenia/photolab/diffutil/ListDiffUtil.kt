/*
 * Works like the array-based callback but for nullable lists. Its fields are open to subclasses,
 * and only areContentsTheSame can be overridden.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

open class ListDiffUtil<T : SameItem> constructor(
        @JvmField protected val oldList: List<T>?,
        @JvmField protected val newList: List<T>?
) : DiffUtil.Callback() {

    final override fun getOldListSize(): Int = oldList?.size ?: 0

    final override fun getNewListSize(): Int = newList?.size ?: 0

    final override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldList!![oldItemPosition].areItemTheSame(newList!![newItemPosition])

    /**
     * Subclasses may override this to narrow the content check, and the default uses equals.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldList!![oldItemPosition] == newList!![newItemPosition]

}
