package com.norvenia.photolab.models

/**
 * A pair whose values can be replaced.
 */
data class EditablePair<A, B>(var first: A, var second: B)
