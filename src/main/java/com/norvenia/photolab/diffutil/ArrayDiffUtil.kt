/*
 * Adapts two nullable SameItem arrays to DiffUtil: a null array counts as empty, identity comes
 * from areItemTheSame and content from equals.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

class ArrayDiffUtil<T : SameItem> constructor(
        private val oldItems: Array<T>?,
        private val newItems: Array<T>?
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems?.size ?: 0

    override fun getNewListSize(): Int = newItems?.size ?: 0

    /**
     * DiffUtil asks only for positions below both reported sizes, so a null array is never
     * dereferenced here.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldItems!![oldItemPosition].areItemTheSame(newItems!![newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldItems!![oldItemPosition] == newItems!![newItemPosition]

}
