/*
 * Lazily creates one shared instance with double-checked locking: a volatile read answers once
 * set, and only the first caller under the lock runs the initializer.
 */
package com.norvenia.photolab.utils.singleton

open class SingletonHolder<out T : Any>(initializer: () -> T) {
    private var initializer: (() -> T)? = initializer
    @Volatile private var value: T? = null

    /** The shared instance, created on the first call. */
    fun getInstance(): T = sharedInstance

    val sharedInstance: T
        get() {
            val i = value
            if (i != null) {
                return i
            }

            return synchronized(this) {
                val i2 = value
                if (i2 != null) {
                    i2
                } else {
                    val created = initializer!!()
                    value = created
                    // Dropping the lambda frees whatever it captured; the stored value already
                    // keeps it from running again.
                    initializer = null
                    created
                }
            }
        }
}
