/*
 * Defines a one-method contract, recycle(), with no arguments or result.
 */
package com.norvenia.stickers.adapters

interface RecycledView {
    fun recycle()
}
