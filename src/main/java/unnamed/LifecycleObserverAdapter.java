/*
 * Forwards lifecycle events to one of two handlers chosen by a type tag, so one observer class
 * serves both. Type 0 holds a MenuHostHelper and a MenuProvider and acts only on ON_DESTROY. Any
 * other type passes a LifecycleController, a coroutine Job, the owner and the event to the static
 * LifecycleController.a.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleController;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlinx.coroutines.Job;

public final class LifecycleObserverAdapter implements LifecycleEventObserver {

    public final int type;
    /**
     * Cast to MenuHostHelper for type 0 and to LifecycleController otherwise; a mismatched object
     * throws ClassCastException on the first event.
     */
    public final Object target;
    public final Object provider;

    public LifecycleObserverAdapter(final int type, final Object target, final Object provider) {
        this.type = type;
        this.target = target;
        this.provider = provider;
    }

    @Override
    public final void onStateChanged(final LifecycleOwner lifecycleOwner, final Lifecycle.Event event) {
        switch (this.type) {
            default:
                LifecycleController.a((LifecycleController)this.target, (Job)this.provider, lifecycleOwner, event);
                break;
            case 0:
                final MenuHostHelper menuHostHelper = (MenuHostHelper)this.target;
                final MenuProvider menuProvider = (MenuProvider)this.provider;
                // Only ON_DESTROY calls i with the provider; other events only null-check the
                // helper.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    menuHostHelper.i(menuProvider);
                    break;
                }
                menuHostHelper.getClass();
                break;
        }
    }
}
