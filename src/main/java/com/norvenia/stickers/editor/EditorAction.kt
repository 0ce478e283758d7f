/*
 * Immutable holder of three Int fields with value-based equality, hashing and copy.
 */
package com.norvenia.stickers.editor

data class EditorAction(@JvmField val itemId: Int, @JvmField val title: Int, @JvmField val icon: Int)
