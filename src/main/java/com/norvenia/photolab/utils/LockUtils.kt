/*
 * Serialises work per file path by giving out one coroutine mutex per key. The mutexes are kept in
 * a map guarded by a global mutex, and each is dropped when its last user leaves.
 */
package com.norvenia.photolab.utils

import java.io.File

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object LockUtils {

    private val mutex = Mutex()
    private val locks = HashMap<String, LockInfo>()

    private class LockInfo {
        val mutex = Mutex()
        var count = 0
    }

    @JvmStatic
    fun <T> withFileLockJava(file: File, block: () -> T): T = runBlocking {
        lockFileSuspend(file) { block() }
    }

    suspend fun <T> lockFileSuspend(file: File, function: suspend () -> T): T {
        val path = file.absolutePath
        return withLock("f:$path", function)
    }

    private suspend fun <T> withLock(lock: String, function: suspend () -> T): T {

        val info = mutex.withLock {
            // count tracks the callers holding or waiting on this entry. With two callers on one
            // file it becomes 2; the first release drops it to 1, and the second release removes
            // the entry.
            locks.getOrPut(lock) { LockInfo() }.apply { count++ }
        }

        return info.mutex.withLock {
            try {
                function()
            } finally {
                mutex.withLock {
                    if (info.count <= 1) {
                        locks.remove(lock)
                    } else {
                        info.count--
                    }
                }
            }
        }
    }
}
