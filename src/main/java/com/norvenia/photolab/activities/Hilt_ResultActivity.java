/*
 * Injects dependencies into ResultActivity once, as soon as the activity's context becomes
 * available. The constructor registers a listener that, on its first callback, sets the injected
 * flag, gets the component from a lazily built ActivityComponentManager and calls the injector on
 * it. The manager is built at most once, under a lock, with a second null test on a volatile
 * field, so concurrent callers share one instance. The default ViewModel factory is Dagger Hilt's
 * activity factory wrapped around the superclass factory.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_ResultActivity extends ToolbarActivity implements GeneratedComponentManager {
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    public Hilt_ResultActivity() {
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    @Override
    public final Object generatedComponent() {
        // Once the field is set, the volatile read skips the lock. The second test inside the lock
        // stops two threads that both saw null from each creating a manager.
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
        public final Hilt_ResultActivity activity;

        public InjectOnContextAvailableListener(Hilt_ResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onContextAvailable(Context context) {
            Hilt_ResultActivity hiltResultActivity = this.activity;
            // The flag turns later context callbacks into no-ops, so injection runs at most once
            // per instance.
            if (hiltResultActivity.injected) {
                return;
            }
            hiltResultActivity.injected = true;
            // The component must implement ResultActivity_GeneratedInjector, or this cast throws
            // ClassCastException.
            ResultActivity_GeneratedInjector injector = (ResultActivity_GeneratedInjector) hiltResultActivity.generatedComponent();
            ResultActivity resultActivity = (ResultActivity) hiltResultActivity;
            injector.injectResultActivity();
        }
    }
}
