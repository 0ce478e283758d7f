package com.norvenia.photolab.models

/**
 * An int that callees can change, such as an index shared between calls.
 */
class ModifiableInt(@JvmField var value: Int) {
    override fun toString(): String = value.toString()
}
