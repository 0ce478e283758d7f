/*
 * Holder of back-press listeners that can also switch its back handling on or off.
 */
package com.norvenia.photolab.utils.lifecycle

interface OnBackPressedOwner {

    fun addBackPressedListener(listener: OnBackPressedListener)

    fun removeBackPressedListener(listener: OnBackPressedListener): Boolean

    fun setBackPressedEnabled(enabled: Boolean)
}
