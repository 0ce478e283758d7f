/*
 * Keeps back-press listeners in order of addition and offers each press to them newest first. The
 * first listener that returns true stops the dispatch.
 */
package com.norvenia.photolab.utils.lifecycle

import java.util.LinkedList

class OnBackPressedOwnerImpl {

    private val listeners = LinkedList<OnBackPressedListener>()

    fun addListener(listener: OnBackPressedListener) {
        val listeners = listeners
        // Adding the same listener twice keeps only the first position.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: OnBackPressedListener) = listeners.remove(listener)

    fun dispatchBackPressed(forceLastFragment: Boolean): Boolean {
        // iterate by last listener
        val iterator = listeners.descendingIterator()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            if (listener.onBackPressed(forceLastFragment))
                return true
        }
        return false
    }
}
