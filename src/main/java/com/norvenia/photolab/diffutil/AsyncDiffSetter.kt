/*
 * Diffs new data on Dispatchers.Default in the lifecycle owner's scope, then applies the data and
 * result on the main thread once the DataLoading instance stops computing. The job field holds the
 * latest pending diff, and each submit cancels the one before it, so only the newest data gets
 * applied.
 */
package com.norvenia.photolab.diffutil

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import com.norvenia.photolab.loaders.DataLoading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsyncDiffSetter<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val dataLoadingInstance: DataLoading<T>
) {
    private var job: Job? = null

    fun submit(newData: T) {
        //if is loading wait for end loading
        val oldJob = job
        if (oldJob == null || oldJob.isCompleted) {
            //no previous data to compare with
            val callback = dataLoadingInstance.createDiffCallback(newData)
            // With nothing pending and one side empty, there is nothing to diff, so the data is
            // applied at once with a null result.
            if (callback.oldListSize <= 0 || callback.newListSize <= 0) {
                dataLoadingInstance.applyDiffResult(newData, null)
                return
            }
        }
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Joining makes sure the old job has stopped before this one diffs, so an older result
            // cannot be applied after this one.
            oldJob?.takeIf { it.isActive }?.cancelAndJoin()
            if (!isActive) return@launch
            val diffResult = DiffUtil.calculateDiff(dataLoadingInstance.createDiffCallback(newData))
            withContext(Dispatchers.Main) {
                // Polls every 100 ms until the layout stops computing. Cancellation exits without applying.
                while (isActive) {
                    if (!dataLoadingInstance.isComputing()) {
                        dataLoadingInstance.applyDiffResult(newData, diffResult)
                        break
                    }
                    delay(100L)
                }
            }
        }

    }
}
