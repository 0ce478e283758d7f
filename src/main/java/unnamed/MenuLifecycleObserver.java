/*
 * Lifecycle observer that passes every event it receives to MenuHostHelper.a, together with the
 * stored state and menu provider. The LifecycleOwner argument is not passed on.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class MenuLifecycleObserver implements LifecycleEventObserver {
    public final MenuHostHelper helper;
    public final Lifecycle.State state;
    public final MenuProvider provider;

    /**
     * All three values are fixed at construction, so one instance serves a single provider and
     * target state.
     */
    public MenuLifecycleObserver(MenuHostHelper menuHostHelper, Lifecycle.State state, MenuProvider menuProvider) {
        this.helper = menuHostHelper;
        this.state = state;
        this.provider = menuProvider;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void c(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        MenuHostHelper.a(this.helper, this.state, this.provider, event);
    }
}
