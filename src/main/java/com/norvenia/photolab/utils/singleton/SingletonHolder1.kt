/*
 * Double-checked lazy singleton whose factory takes an argument: only the first successful call's
 * argument is used, and later arguments are ignored.
 */
package com.norvenia.photolab.utils.singleton

@Suppress("NOTHING_TO_INLINE")
open class SingletonHolder1<out T : Any, in A>(constructor: (A) -> T) {

    private var constructor: ((A) -> T)? = constructor
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // If the factory throws, instance stays null and the next call tries again.
                val created = constructor!!(arg)
                instance = created
                constructor = null
                created
            }
        }
    }
}
