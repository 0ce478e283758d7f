/*
 * Wraps a coroutine scope, a thread, or both as one cancellation source, so long-running code can
 * poll a single object whatever started it. isCancelled checks whichever is non-null, and
 * throwIfInterrupted turns that into an InterruptedException.
 */
package com.norvenia.photolab.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class CoroutineOrThread {
    val thread: Thread?
    val scope: CoroutineScope?

    constructor() {
        // Captures the constructing thread, so this form must be created on the thread whose
        // interruption should be watched.
        scope = null
        thread = Thread.currentThread()
    }

    constructor(scope: CoroutineScope) {
        this.scope = scope
        thread = null
    }

    constructor(scope: CoroutineScope?, thread: Thread?) {
        this.scope = scope
        this.thread = thread
    }

    @Throws(InterruptedException::class)
    fun throwIfInterrupted() {
        if (isCancelled()) {
            throw InterruptedException()
        }
    }

    fun isCancelled(): Boolean {
        // With both null it always returns false; with both set, either one being cancelled is
        // enough.
        return scope != null && !scope.isActive || thread != null && thread.isInterrupted
    }

}
