/*
 * Base of PhotoLab that builds the singleton Dagger component on demand through
 * ApplicationComponentManager and injects the application once, at the start of onCreate.
 */
package com.norvenia.photolab;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base class of PhotoLab that creates the application component and injects the application.
 */
public abstract class Hilt_PhotoLab extends Application implements GeneratedComponentManagerHolder {
    private boolean injected = false;

    /**
     * The manager calls this supplier when the component is first needed, passing the application
     * itself as the context module.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            return DaggerPhotoLab_HiltComponents_SingletonC.builder()
                    .applicationContextModule(new ApplicationContextModule(Hilt_PhotoLab.this))
                    .build();
        }
    });

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @CallSuper
    @Override
    public void onCreate() {
        // Injection happens before super.onCreate, so PhotoLab's fields are set before its own
        // onCreate body continues.
        hiltInternalInject();
        super.onCreate();
    }

    protected void hiltInternalInject() {
        // The flag keeps a second call from injecting again.
        if (!injected) {
            injected = true;
            ((PhotoLab_GeneratedInjector) generatedComponent()).injectPhotoLab((PhotoLab) this);
        }
    }
}
