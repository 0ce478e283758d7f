/*
 * Base class that gives MainActivity Hilt injection. Its constructor registers a listener that
 * injects the activity once a context is available, through an activity component created lazily
 * in generatedComponent, and the injected flag stops a second injection.
 * getDefaultViewModelProviderFactory wraps the default factory with Hilt's activity factory so
 * injected view models can be created.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

abstract class Hilt_MainActivity extends MainBaseActivity implements GeneratedComponentManager {
    public Hilt_MainActivity() {
        // Register the OnContextAvailableListener to inject MainActivity.
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the volatile field is read without the lock and checked again
        // inside it, so only one manager is ever created.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }}
        return componentManager.generatedComponent();
    }

    // Lock used so the activity component is only created by a single thread.
    public final Object componentLock = new Object();

    // Lazily holds the component manager of this activity.
    public volatile ActivityComponentManager componentManager;

    // Keeps track of whether or not the activity has been injected.
    public boolean injected = false;

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    static final class InjectOnContextAvailableListener implements OnContextAvailableListener {
        public InjectOnContextAvailableListener(Hilt_MainActivity activity) {
            this.activity = activity;
        }

        public final Hilt_MainActivity activity;

        @Override
        public final void onContextAvailable(Context context) {
            // May run on each context-available event, but injects only the first time.
            if (!activity.injected) {
                activity.injected = true;
                ((MainActivity_GeneratedInjector) activity.generatedComponent()).injectMainActivity();
            }
        }
    }
}
