package com.norvenia.photolab.data

import androidx.lifecycle.MutableLiveData

interface MemorySource {

    /**
     * Mutable, so any holder can post new StartDownloadParams to its observers.
     */
    val liveData: MutableLiveData<StartDownloadParams>

    fun setLoading(showLoader: Boolean)
}
