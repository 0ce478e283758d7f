/*
 * Supplies the saved-state registry with a Bundle from one of two owners chosen by kind: kind 0
 * gets it from FragmentActivity.e0 for an activity, and any other kind from a FragmentManager's
 * n0.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateBundleProvider implements SavedStateRegistry.SavedStateProvider {
    public final Object target;
    public final int kind;

    public SavedStateBundleProvider(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Bundle a() {
        int i = this.kind;
        Object target = this.target;
        switch (i) {
            case 0:
                // The target must match the kind, or the cast throws ClassCastException.
                return FragmentActivity.e0((FragmentActivity) target);
            default:
                return ((FragmentManager) target).n0();
        }
    }
}
