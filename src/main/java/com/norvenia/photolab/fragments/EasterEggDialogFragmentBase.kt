/*
 * Holds shared state and a debounce routine for the attention icon. Each time attentionRequested
 * is set during a one-second wait, refreshAttentionIconAfterDelay waits another second before
 * refreshing the icon state.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import kotlinx.coroutines.Job
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

abstract class EasterEggDialogFragmentBase : BaseDialogFragment() {

    companion object {

        @JvmField
        val delayMillis = TimeUnit.SECONDS.toMillis(1)

        @Volatile
        @JvmField
        var attentionRequested = AtomicBoolean(false)

        @Volatile
        @JvmField
        var attentionJob: Job? = null

        internal suspend fun refreshAttentionIconAfterDelay(context: Context) {
            kotlinx.coroutines.delay(delayMillis)

            while (true) {
                // getAndSet both reads and clears the flag. Suppose the call starts at t=0 and the
                // flag is set at 0.5s and again at 1.5s: the loop waits until 2s, then 3s, and
                // refreshes at 3s.
                if (!attentionRequested.getAndSet(false)) {
                    // The flag was not set again during the last delay
                    break
                }

                kotlinx.coroutines.delay(delayMillis)
            }

            EasterEggDialogFragment.refreshShowIconState(context)
        }

    }

}
