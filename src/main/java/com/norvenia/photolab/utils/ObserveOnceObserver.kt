package com.norvenia.photolab.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class ObserveOnceObserver(val liveData: LiveData<Any>, val processor: Observer<Any> ) : Observer<Any>{
    override fun onChanged(value: Any) {
        processor.onChanged(value)
        // Only the first delivered value reaches the processor.
        liveData.removeObserver(this)
    }
}
