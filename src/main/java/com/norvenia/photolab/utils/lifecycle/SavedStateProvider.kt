/*
 * Saved-state provider that can also take back its restored bundle.
 */
package com.norvenia.photolab.utils.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

interface SavedStateProvider : SavedStateRegistry.SavedStateProvider {
    fun restoreState(state: Bundle)
}
