/*
 * Delivers one LiveData value to a wrapped observer and then unregisters the wrapper, with an
 * extension that casts generic types to Any for registration.
 */
package com.norvenia.photolab.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class ObserveOnceObserver(val liveData: LiveData<Any>, val processor: Observer<Any> ) : Observer<Any>{
    override fun onChanged(value: Any) {
        processor.onChanged(value)
        // Removes this wrapper, which is the instance actually registered, only after the
        // processor has handled the value.
        liveData.removeObserver(this)
    }
}

/**
 * Observes while [owner] is active and stops after the first delivered value.
 */
@Suppress("UNCHECKED_CAST")
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, ObserveOnceObserver(this as LiveData<Any>, observer as Observer<Any>) as Observer<T>)
}
