/*
 * Declares a single Boolean query, isComputing, for implementers to answer.
 */
package com.norvenia.photolab.adapters

interface ComputingLayout {
    fun isComputing(): Boolean
}
