/*
 * Runs a Loader's load on a GlobalScope coroutine and hands the result or a cancellation back on
 * the main thread. onForceLoad cancels any current job, marks a load as pending and calls
 * executePendingTask. executePendingTask launches only when a load is pending and no cancelled job
 * is still winding down. The pending, loadJob and cancelledJob fields are shared between the
 * Loader callbacks and the coroutine's main-thread blocks. A finished cancellation clears
 * cancelledJob and calls executePendingTask again, so a load queued meanwhile then runs.
 */
package com.norvenia.stickers.loaders

import android.content.Context
import androidx.loader.content.Loader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BasicCoroutineLoader<D>(context: Context) : Loader<D>(context) {
    /**
     * True while a load has been requested but not yet launched.
     */
    var pending = false
    var loadJob: Job? = null
    /**
     * Job cancelled by onCancelLoad whose cancellation has not yet been delivered; while set, no
     * new load is launched.
     */
    var cancelledJob: Job? = null

    abstract fun loadInBackground(): D?

    fun executePendingTask() {
        if (cancelledJob != null || !pending) {
            return
        }
        // ATOMIC start makes the body begin even if the job is cancelled first, so a cancelled
        // load still reaches the catch block and reports its cancellation.
        loadJob = GlobalScope.launch(start = CoroutineStart.ATOMIC) {
            var data: D? = null
            try {
                data = loadInBackground()
                withContext(Dispatchers.Main) {
                    // isActive becomes false once the job has completed or been cancelled
                    val cancelled = !isActive
                    if (cancelled) {
                        onCanceled(data)
                    } else {
                        if (isAbandoned()) {
                            onCanceled(data)
                            return@withContext
                        }
                        commitContentChanged()
                        loadJob = null // Mark the job as completed
                        deliverResult(data)
                    }
                    if (cancelled) {
                        rollbackContentChanged()
                        cancelledJob = null
                        deliverCancellation()
                        executePendingTask()
                    }
                }
            } catch (ex: CancellationException) {
                // A still-active job means the exception did not come from cancelling this job, so
                // it is passed on.
                val reThrow: Boolean = this@launch.isActive
                if (reThrow) {
                    throw ex
                }
                // NonCancellable lets this main-thread cleanup run inside a job that is already
                // cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    val cancelled = !this@launch.isActive
                    onCanceled(data)
                    if (cancelled) {
                        rollbackContentChanged()
                        cancelledJob = null
                        deliverCancellation()
                        executePendingTask()
                    }
                }
            }
        }
        pending = false
    }

    open fun onCanceled(data: D?) {}

    final override fun onCancelLoad(): Boolean {
        if (loadJob == null && !pending) {
            return false
        }
        // When the loader is not started, this records a content change for the Loader to report
        // later.
        if (!isStarted) {
            onContentChanged()
        }
        // A queued load that never launched is just dropped, and there is nothing to deliver.
        if (pending) {
            pending = false
            return false
        }
        var canceled = false
        loadJob?.let {
            it.cancel()
            // The cancelled job is kept in cancelledJob until its coroutine delivers the
            // cancellation and clears it.
            canceled = it.isCancelled
            if (canceled) cancelledJob = it
            loadJob = null
        }
        return canceled
    }

    final override fun onForceLoad() {
        super.onForceLoad()
        cancelLoad()
        pending = true
        executePendingTask()
    }
}
