/*
 * Acts as a watchdog that cancels an OkHttp call and closes its response once timeoutMillis have
 * passed. startTimeout arms it, and cancelTimeout disarms it. A caller must call cancelTimeout
 * when it is done; otherwise the response may be closed while it is still in use.
 */
package com.norvenia.photolab.utils.network

import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response
import okhttp3.internal.connection.RealCall

class OkHttpTimeoutCoroutine(
    call: Call?,
    private val response: Response?,
    private val timeoutMillis: Long,
) {
    private val call: Call? = call
    private var timeoutJob: Job? = null

    fun cancelTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    fun startTimeout() {
        // The timer runs in GlobalScope, so no lifecycle stops it and only cancelTimeout ends it
        // early.
        timeoutJob = GlobalScope.launch(Dispatchers.Default) {
            delay(timeoutMillis)
            if (!isActive) {
                return@launch
            }
            // Cancelling the call and closing the response both end any read that is still blocked
            // on this exchange.
            call?.cancel()
            UtilsCommon.closeSilently(response)
        }
    }

    companion object {
        private val logTag = KtUtils.getTag(OkHttpTimeoutCoroutine::class)
        private const val INITIAL_STATE = 0
    }
}
