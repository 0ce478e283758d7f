/*
 * Holds no logic of its own and only passes the use case's memory-source LiveData to the activity.
 */
package com.norvenia.photolab.activities.transparent_activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.norvenia.photolab.domain.usecase.transparent_activity.TransparentActivityUC

class TransparentActivityViewModel(
    transparentActivityUC: TransparentActivityUC,
) : ViewModel() {
    /**
     * The same LiveData instance is exposed with no mapping or caching.
     */
    val shouldFinish: LiveData<Boolean> = transparentActivityUC.memorySource.liveData
}
