/*
 * Base for DollActivity that wires in Hilt dependency injection. A listener registered in the
 * constructor injects the activity once, when its context becomes available, through an activity
 * component that is built lazily. The default view model factory is wrapped by Hilt's activity
 * factory.
 */
package com.norvenia.photolab.doll;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.norvenia.photolab.activities.ToolbarActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

abstract class Hilt_DollActivity extends ToolbarActivity implements
        GeneratedComponentManager {

    /**
     * volatile so that the double-checked creation in generatedComponent never hands another
     * thread a partly built manager.
     */
    public volatile ActivityComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    /**
     * Guards against injecting twice if the context becomes available more than once.
     */
    public boolean injected = false;

    public Hilt_DollActivity() {
        super();
        // Injection waits until the activity's context is available instead of running in the
        // constructor.
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    @Override
    public final Object generatedComponent() {
        // Lazily creates the component manager with double-checked locking
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory receives the superclass factory to use for view models that Hilt itself
        // does not provide.
        return DefaultViewModelFactories.getActivityFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    static final class InjectOnContextAvailableListener implements OnContextAvailableListener {
        public final Hilt_DollActivity activity;

        public InjectOnContextAvailableListener(Hilt_DollActivity activity) {
            this.activity = activity;
        }

        @Override // androidx.activity.contextaware.OnContextAvailableListener
        public final void onContextAvailable(Context context) {
            if (!this.activity.injected) {
                this.activity.injected = true;
                ((DollActivity_GeneratedInjector) this.activity.generatedComponent()).injectDollActivity();
            }
        }
    }
}
