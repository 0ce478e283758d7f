/*
 * Runs onTimeout when a screen returns to the foreground after staying stopped longer than the web
 * tab expiration setting. The processor registers as a closeable of the ViewModel. In the
 * ViewModel's scope it stays attached to the latest lifecycle emitted by the flow. onStop records
 * the time, and onStart compares the time elapsed since then with the setting.
 */
package com.norvenia.photolab.domain.usecase.web

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.models.config.Settings
import java.io.Closeable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class RefreshByBgTimeoutProcessor(
    private val context: Context,
    viewModel: ViewModel,
    viewLifecycleFlow: Flow<Lifecycle?>,
    private val onTimeout: () -> Unit
) : DefaultLifecycleObserver, Closeable {

    private var lifecycle: Lifecycle? = null

    /**
     * Starts at construction time, so an onStart that comes before any onStop measures the time
     * since the processor was created.
     */
    private var lastStopTime = System.currentTimeMillis()

    init {
        viewModel.addCloseable(this)

        viewModel.viewModelScope.launch {
            // Move this observer to every newly emitted view lifecycle
            viewLifecycleFlow.collect { lifecycle ->
                this@RefreshByBgTimeoutProcessor.lifecycle?.removeObserver(this@RefreshByBgTimeoutProcessor)
                lifecycle?.addObserver(this@RefreshByBgTimeoutProcessor)
                this@RefreshByBgTimeoutProcessor.lifecycle = lifecycle
            }
        }
    }

    override fun close() {
        lifecycle?.removeObserver(this@RefreshByBgTimeoutProcessor)
    }

    override fun onCreate(owner: LifecycleOwner) {}

    override fun onStart(owner: LifecycleOwner) {
        // The comparison is strict. With an expiration of 600000 and a stop 700000 earlier,
        // onTimeout runs, but an elapsed time of exactly 600000 does not trigger it.
        val isTimeout = System.currentTimeMillis() - lastStopTime > Settings.getWebTabExpirationTime(context)
        if (isTimeout) {
            onTimeout()
        }
    }

    override fun onResume(owner: LifecycleOwner) {}

    override fun onPause(owner: LifecycleOwner) {}

    override fun onStop(owner: LifecycleOwner) {
        lastStopTime = System.currentTimeMillis()
    }

    override fun onDestroy(owner: LifecycleOwner) {}
}
