package com.norvenia.photolab.activities;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;

public abstract class Hilt_WebBannerTestActivity extends WebBannerActivity {
    public boolean testActivityInjected = false;

    public Hilt_WebBannerTestActivity() {
        addOnContextAvailableListener(new Hilt_WebBannerTestActivity$1(this));
    }

    /**
     * Injection runs at most once; later calls, such as from the listener registered in the
     * constructor, return early.
     */
    @Override
    public final void injectMembers() {
        if (this.testActivityInjected) {
            return;
        }
        this.testActivityInjected = true;
        WebBannerTestActivity_GeneratedInjector injector = (WebBannerTestActivity_GeneratedInjector) generatedComponent();
        WebBannerTestActivity webBannerTestActivity = (WebBannerTestActivity) this;
        injector.injectWebBannerTestActivity();
    }
}
