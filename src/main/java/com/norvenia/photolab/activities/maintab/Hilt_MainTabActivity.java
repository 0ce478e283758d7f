/*
 * Runs Hilt member injection for the main tab activity once, when the activity first gets a
 * context, and supplies Hilt's ViewModel factory. The constructor registers a context listener. On
 * its first callback the listener sets injected, gets the activity component from
 * generatedComponent() and calls the injector on it. generatedComponent() builds one
 * ActivityComponentManager lazily under componentManagerLock and returns that manager's component
 * to every caller. getDefaultViewModelProviderFactory() wraps the superclass factory with Hilt's
 * activity factory.
 */
package com.norvenia.photolab.activities.maintab;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.norvenia.photolab.activities.MainBaseActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_MainTabActivity extends MainBaseActivity implements GeneratedComponentManager {
    /**
     * Null until the first generatedComponent() call; volatile so the unlocked null check sees a
     * fully set reference written by another thread.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    public Hilt_MainTabActivity() {
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads that both saw null from each making a manager.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = new ActivityComponentManager(this);
                }
            }
        }

        return this.componentManager.generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    static final class InjectOnContextAvailableListener implements OnContextAvailableListener {
        public final Hilt_MainTabActivity activity;

        public InjectOnContextAvailableListener(Hilt_MainTabActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onContextAvailable(Context context) {
            Hilt_MainTabActivity activity = this.activity;
            // The flag is set before injecting, so any later context callback on the same instance
            // does nothing.
            if (!activity.injected) {
                activity.injected = true;
                // The activity component must implement this injector interface, or the cast
                // throws ClassCastException.
                MainTabActivity_GeneratedInjector injector = (MainTabActivity_GeneratedInjector) activity.generatedComponent();
                MainTabActivity mainTabActivity = (MainTabActivity) activity;
                injector.injectMainTabActivity();
            }

        }
    }
}
