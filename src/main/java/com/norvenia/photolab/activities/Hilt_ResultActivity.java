package com.norvenia.photolab.activities;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Base for ResultActivity that creates its dependency component on first use and supplies the
 * Hilt-aware view-model factory.
 */
public abstract class Hilt_ResultActivity extends ToolbarActivity implements GeneratedComponentManager {
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    public Hilt_ResultActivity() {
        // Injection runs when the context becomes available, which happens inside super.onCreate,
        // so injected fields are filled before subclass code after that call.
        addOnContextAvailableListener(new Hilt_ResultActivity$1(this));
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the volatile field makes a published manager fully visible, and
        // the lock ensures only one manager is ever created.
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
}
