/*
 * Lets one held object serve as a Firebase component factory, a touch-exploration listener or an
 * animation-end listener. Each callback casts target to the type that callback needs.
 */
package unnamed;

import android.animation.Animator;

import androidx.core.view.accessibility.AccessibilityManagerCompat;

import com.google.android.material.animation.AnimatableView;
import com.google.android.material.search.SearchBar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ListenerAdapter implements ComponentFactory, AccessibilityManagerCompat.TouchExplorationStateChangeListener, AnimatableView.Listener {

    public final Object target;

    public ListenerAdapter(final Object target) {
        this.target = target;
    }

    /**
     * Returns the held object itself for any container, so the same instance is handed out every
     * time.
     */
    @Override
    public Object a(final ComponentContainer componentContainer) {
        return this.target;
    }

    /**
     * Restarts the held Animator each time the animation ends; a target that is not an Animator
     * throws ClassCastException.
     */
    @Override
    public void onAnimationEnd() {
        ((Animator)this.target).start();
    }

    @Override
    public void onTouchExplorationStateChanged(final boolean enabled) {
        // Passes the new touch-exploration state, together with the held search bar, straight to
        // SearchBar.a.
        SearchBar.a((SearchBar)this.target, enabled);
    }

    /**
     * The int argument is not stored, so this constructor leaves the same state as the
     * one-argument form.
     */
    public ListenerAdapter(final Object target, final int type) {
        this.target = target;
    }
}
