/*
 * Diffs two nullable long arrays where each value is its own identity, and a null array counts as
 * empty.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

class LongDiffUtil(
        private val oldArray: LongArray?,
        private val newArray: LongArray?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldArray?.size ?: 0

    override fun getNewListSize(): Int = newArray?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldArray!![oldItemPosition] == newArray!![newItemPosition]

    /**
     * Equal values are both the same item and the same content, so no change events arise.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = true

}
