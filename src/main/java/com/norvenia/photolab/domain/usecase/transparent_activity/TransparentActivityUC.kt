package com.norvenia.photolab.domain.usecase.transparent_activity

import com.norvenia.photolab.data.MemorySource

/**
 * Holds only the memory source and defines no operations of its own.
 */
class TransparentActivityUC(
    val memorySource: MemorySource
) {

}
