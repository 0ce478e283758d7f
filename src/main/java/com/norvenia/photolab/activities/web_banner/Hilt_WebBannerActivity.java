/*
 * Runs Hilt member injection for the web banner activity and gives it Hilt's ViewModel factory.
 * Injection lives in the public injectMembers(), which the context listener added in the
 * constructor calls. Because injectMembers() checks and sets injected first, calling it directly
 * as well still injects only once. Both paths get the component from generatedComponent(), which
 * makes a single ActivityComponentManager on first use under componentManagerLock.
 */
package com.norvenia.photolab.activities.web_banner;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.norvenia.photolab.activities.BaseActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_WebBannerActivity extends BaseActivity implements GeneratedComponentManager {
    /**
     * Created lazily by generatedComponent(); volatile so the unlocked first read sees a
     * completely published manager.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    public Hilt_WebBannerActivity() {
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    public void injectMembers() {
        // Guards both callers, the context listener and any direct call, so injection runs at most
        // once per instance.
        if (!this.injected) {
            this.injected = true;
            // The component must implement WebBannerActivity_GeneratedInjector or this cast
            // throws.
            WebBannerActivity_GeneratedInjector injector = (WebBannerActivity_GeneratedInjector) this.generatedComponent();
            WebBannerActivity activity = (WebBannerActivity) this;
            injector.injectWebBannerActivity();
        }

    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking keeps the common path lock-free while racing threads still create
        // only one manager.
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
        public final Hilt_WebBannerActivity activity;

        public InjectOnContextAvailableListener(Hilt_WebBannerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onContextAvailable(Context context) {
            this.activity.injectMembers();
        }
    }
}
