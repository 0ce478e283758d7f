/*
 * Runs member injection for WebBannerTestActivity once, when the activity's context first becomes
 * available, through a listener added in the constructor. It overrides injectMembers from
 * WebBannerActivity, keeps its own flag, testActivityInjected, and takes the component from the
 * inherited generatedComponent().
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;

public abstract class Hilt_WebBannerTestActivity extends WebBannerActivity {
    public boolean testActivityInjected = false;

    public Hilt_WebBannerTestActivity() {
        addOnContextAvailableListener(new InjectOnContextAvailableListener(this));
    }

    @Override
    public final void injectMembers() {
        // This guard limits injection to one run, however many times injectMembers is reached.
        if (this.testActivityInjected) {
            return;
        }
        this.testActivityInjected = true;
        WebBannerTestActivity_GeneratedInjector injector = (WebBannerTestActivity_GeneratedInjector) generatedComponent();
        WebBannerTestActivity webBannerTestActivity = (WebBannerTestActivity) this;
        injector.injectWebBannerTestActivity();
    }

    static final class InjectOnContextAvailableListener implements OnContextAvailableListener {
        public final Hilt_WebBannerTestActivity activity;

        public InjectOnContextAvailableListener(Hilt_WebBannerTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onContextAvailable(Context context) {
            activity.injectMembers();
        }
    }
}
