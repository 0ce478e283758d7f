/*
 * Adapts a SavedStateHandle to SavedStateRegistry's provider interface. On every call, and for
 * every mode, saveState asks the handle for its own saved-state provider and returns the Bundle
 * that provider produces.
 */
package unnamed;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class HandleStateProvider implements SavedStateRegistry.SavedStateProvider {
    public final int mode;
    public final SavedStateHandle handle;

    public HandleStateProvider(SavedStateHandle savedStateHandle, int mode) {
        this.mode = mode;
        this.handle = savedStateHandle;
    }

    @Override
    public final Bundle saveState() {
        switch (this.mode) {
            case 0:
                return this.handle.savedStateProvider().saveState();
            default:
                return this.handle.savedStateProvider().saveState();
        }
    }
}
