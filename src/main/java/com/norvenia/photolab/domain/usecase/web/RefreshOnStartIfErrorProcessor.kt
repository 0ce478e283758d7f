/*
 * Calls onRefresh each time the observed view lifecycle reaches started, but only if shouldRefresh
 * returns true at that moment. It follows the flow in the ViewModel's scope and attaches itself to
 * each emitted lifecycle. Because it is registered as a closeable of the ViewModel, close detaches
 * it from the last lifecycle.
 */
package com.norvenia.photolab.domain.usecase.web

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.Closeable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class RefreshOnStartIfErrorProcessor(
    viewModel: ViewModel,
    viewLifecycleFlow: Flow<Lifecycle?>,
    private val shouldRefresh: () -> Boolean,
    private val onRefresh: () -> Unit
) : DefaultLifecycleObserver, Closeable {

    private var lifecycle: Lifecycle? = null

    init {
        viewModel.addCloseable(this)

        viewModel.viewModelScope.launch {
            // Move this observer to every newly emitted view lifecycle
            viewLifecycleFlow.collect { lifecycle ->
                this@RefreshOnStartIfErrorProcessor.lifecycle?.removeObserver(this@RefreshOnStartIfErrorProcessor)
                // A null emission only detaches the observer from the previous lifecycle. Adding
                // it to a lifecycle that is already started brings it up to that state, so
                // onStart, and a possible refresh, can run at once.
                lifecycle?.addObserver(this@RefreshOnStartIfErrorProcessor)
                this@RefreshOnStartIfErrorProcessor.lifecycle = lifecycle
            }
        }
    }

    override fun close() {
        lifecycle?.removeObserver(this@RefreshOnStartIfErrorProcessor)
    }

    override fun onCreate(owner: LifecycleOwner) {}

    override fun onStart(owner: LifecycleOwner) {
        if (shouldRefresh()) {
            onRefresh()
        }
    }

    override fun onResume(owner: LifecycleOwner) {}

    override fun onPause(owner: LifecycleOwner) {}

    override fun onStop(owner: LifecycleOwner) {}

    override fun onDestroy(owner: LifecycleOwner) {}
}
