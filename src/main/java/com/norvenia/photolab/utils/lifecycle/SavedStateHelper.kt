/*
 * Base for objects that keep state in the host's saved-state registry under a fixed key. Once the
 * host is started, any restored bundle for that key goes to restoreState, and the object is then
 * registered to save under the same key.
 */
package com.norvenia.photolab.utils.lifecycle

abstract class SavedStateHelper(activityOrFragment: ActivityOrFragment, key: String) :
    SavedStateProvider {

    companion object {

        fun registerSavedStateProvider(
            activityOrFragment: ActivityOrFragment,
            key: String,
            provider: SavedStateProvider
        ) {
            activityOrFragment.lifecycleScope.launchWhenCreated {
                val savedInstanceRegistry = activityOrFragment.savedStateRegistry

                // restore the previous state (if any), then register the provider for saving
                val savedInstanceState = savedInstanceRegistry.consumeRestoredStateForKey(key)

                // The restored bundle is handed out only once. A repeat call therefore sees null
                // and unregisters the earlier provider, because registering a key that is already
                // taken throws.
                if (savedInstanceState == null) {
                    savedInstanceRegistry.unregisterSavedStateProvider(key)
                } else {
                    provider.restoreState(savedInstanceState)
                }

                savedInstanceRegistry.registerSavedStateProvider(key, provider)
            }
        }

    }

    init {
        activityOrFragment.launchUi(block = Runnable {
            registerSavedStateProvider(activityOrFragment, key, this)
        })
    }
}
