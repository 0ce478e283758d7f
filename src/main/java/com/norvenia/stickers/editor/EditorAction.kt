package com.norvenia.stickers.editor

/**
 * As a data class, two actions are equal only when itemId, title and icon all match.
 */
data class EditorAction(val itemId: Int, val title: Int, val icon: Int)
