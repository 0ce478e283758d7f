/*
 * Keeps one loading flag, starting false, in LiveData that observers read through liveData and
 * setLoading changes.
 */
package com.norvenia.photolab.data.memory

import androidx.lifecycle.MutableLiveData
import com.norvenia.photolab.data.MemorySource

class MemorySourceImpl : MemorySource {

    private val loading = MutableLiveData(false)

    override val liveData: MutableLiveData<Boolean> get() {
        return loading
    }

    override fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }
}
