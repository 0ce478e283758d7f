/*
 * Handler for a back press; returns true when it has consumed the press.
 */
package com.norvenia.photolab.utils.lifecycle

fun interface OnBackPressedListener {
    fun onBackPressed(forceLastFragment: Boolean): Boolean
}
