package com.norvenia.photolab.data

import androidx.lifecycle.MutableLiveData

interface MemorySource {

    /**
     * Mutable, so any holder can post a new loading state to its observers.
     */
    val liveData: MutableLiveData<Boolean>

    fun setLoading(showLoader: Boolean)
}
