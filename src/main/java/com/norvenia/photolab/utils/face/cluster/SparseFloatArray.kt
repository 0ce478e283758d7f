/*
 * Keeps keys and values in two parallel arrays whose first size slots stay sorted by key, so get
 * and put use binary search and keyAt and valueAt list the entries in key order.
 */
package com.norvenia.photolab.utils.face.cluster

import java.util.Arrays

/**
 * Maps int keys to float values, kept sorted by key. A missing key reads as 0.
 */
class SparseFloatArray(initialCapacity: Int) {
    /**
     * At least one slot, so the doubling in put never makes an empty array.
     */
    private var keys = IntArray(maxOf(initialCapacity, 1))
    private var values = FloatArray(keys.size)
    private var size = 0

    fun get(key: Int): Float {
        val i = Arrays.binarySearch(keys, 0, size, key)
        return if (i >= 0) values[i] else 0f
    }

    fun put(key: Int, value: Float) {
        var i = Arrays.binarySearch(keys, 0, size, key)
        if (i >= 0) {
            values[i] = value
            return
        }
        // On a miss binarySearch gives minus the insertion point minus one; inv() turns it back
        // into the insertion point, e.g. -3 becomes 2.
        i = i.inv()
        if (size == keys.size) {
            keys = keys.copyOf(size * 2)
            values = values.copyOf(size * 2)
        }
        System.arraycopy(keys, i, keys, i + 1, size - i)
        System.arraycopy(values, i, values, i + 1, size - i)
        keys[i] = key
        values[i] = value
        size++
    }

    fun size(): Int = size

    fun keyAt(index: Int): Int = keys[index]

    fun valueAt(index: Int): Float = values[index]
}
