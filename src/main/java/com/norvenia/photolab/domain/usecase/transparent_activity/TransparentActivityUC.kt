package com.norvenia.photolab.domain.usecase.transparent_activity

import com.norvenia.photolab.data.MemorySource

/**
 * Holds the memory source; false marks the action done, which finishes TransparentActivity.
 */
class TransparentActivityUC(
    val memorySource: MemorySource
) {
    fun setHasRunTransparentActivityAfterAction(hasRun: Boolean) = memorySource.setLoading(hasRun)
}
