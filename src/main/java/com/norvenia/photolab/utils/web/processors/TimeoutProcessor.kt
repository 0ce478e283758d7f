/*
 * Base for processors that put a timeout on each page load. onStartLoading starts a coroutine
 * timer that calls the subclass's onTimeout, and an onPageFinished action or screen destruction
 * cancels it. timeoutJob holds at most one timer, since every start cancels the previous one.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.whenStateAtLeast
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class TimeoutProcessor constructor(val activityOrFragment: ActivityOrFragment, val legacyId: String) :
    WebUrlActionProcessor {
    companion object {
        const val DEFAULT_TIMEOUT = 0
        val TAG = KtUtils.tagOf(TimeoutProcessor::class)
    }

    private var timeoutJob: Job? = null

    init {
        // Registers a block for the DESTROYED state so a pending timer cannot fire after the
        // screen is gone.
        activityOrFragment.launchWhenState(Lifecycle.State.DESTROYED, true) {
            cancelTimeout()
        }
    }

    fun cancelTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    abstract fun onTimeout()

    fun onStartLoading(timeoutSeconds: Int?) {
        cancelTimeout()
        // Null, zero or negative seconds, such as DEFAULT_TIMEOUT, leave no timer running.
        if (timeoutSeconds == null || timeoutSeconds <= 0) {
            return
        }
        // For example, 5 seconds becomes 5000 ms.
        val timeoutDelay = TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())
        timeoutJob = activityOrFragment.lifecycleScope.launch(context = Dispatchers.Main) {
            delay(timeoutDelay)
            // Only report the timeout once the screen is resumed again
            activityOrFragment.viewLifecycle.whenStateAtLeast(Lifecycle.State.RESUMED) {
                onTimeout()
            }
        }
    }

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        val runnable = { cancelTimeout() }
        // Only onPageFinished is consumed; any other action returns false.
        if (action != WebViewClient::onPageFinished.name) {
            return false
        }
        // Cancels right away and again through launchUi.
        cancelTimeout()
        activityOrFragment.launchUi(block = runnable)
        return true
    }
}
