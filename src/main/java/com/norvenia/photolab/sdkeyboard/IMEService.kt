/*
 * Turns an input method service into a lifecycle, view-model and saved-state owner, so that views
 * in the keyboard window can find these owners through the view tree. Service callbacks drive the
 * lifecycle: the service is created with the service, started and resumed when an input view
 * starts, paused and stopped when it finishes, and destroyed with the service. Subclasses supply
 * the view through createInputView. The service registers itself with the default EventBus when
 * that view is created and unregisters on destroy.
 */
package com.norvenia.photolab.sdkeyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import org.greenrobot.eventbus.EventBus

abstract class IMEService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner,
    SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    private fun dispatchLifecycleEvent(event: Lifecycle.Event) {
        lifecycleRegistry.handleLifecycleEvent(event)
    }

    final override val lifecycle: Lifecycle get() = lifecycleRegistry

    final override val viewModelStore: ViewModelStore get() = store

    final override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        // With no saved bundle the registry starts empty on each creation, and restoring before
        // ON_CREATE means no lifecycle observer sees the owner created with an unrestored
        // registry.
        savedStateRegistryController.performRestore(null)
        dispatchLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    final override fun onCreateInputView(): View? {
        val view = createInputView()
        // The owners are set on the decor view of the input window, so any view inside it,
        // including the one returned here, finds them by walking up the tree.
        window?.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeViewModelStoreOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        EventBus.getDefault().run {
            // The check stops repeated input view creation from registering the service a second
            // time, which EventBus rejects with an exception.
            if (!isRegistered(this@IMEService)) register(this@IMEService)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        dispatchLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // View models are cleared only after ON_DESTROY has reached the lifecycle observers.
        store.clear()
        EventBus.getDefault().unregister(this)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        dispatchLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        dispatchLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        dispatchLifecycleEvent(Lifecycle.Event.ON_START)
        dispatchLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    abstract fun createInputView(): View?
}
