package com.norvenia.photolab.activities.maintab;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_MainTabActivity$1 implements OnContextAvailableListener {
    public final Hilt_MainTabActivity activity;

    public Hilt_MainTabActivity$1(Hilt_MainTabActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_MainTabActivity activity = this.activity;
        // The flag is set before injecting, so a repeated callback never injects twice.
        if (!activity.injected) {
            activity.injected = true;
            // generatedComponent creates the component on first use.
            MainTabActivity_GeneratedInjector injector = (MainTabActivity_GeneratedInjector) activity.generatedComponent();
            MainTabActivity mainTabActivity = (MainTabActivity) activity;
            injector.injectComponents3();
        }

    }
}
