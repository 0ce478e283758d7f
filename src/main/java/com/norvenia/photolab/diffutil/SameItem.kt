/*
 * Lets diff callbacks ask whether two values represent one logical item.
 */
package com.norvenia.photolab.diffutil

interface SameItem {
    fun areItemTheSame(other: Any?): Boolean
}
