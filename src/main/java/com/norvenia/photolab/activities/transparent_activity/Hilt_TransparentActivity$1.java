package com.norvenia.photolab.activities.transparent_activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_TransparentActivity$1 implements OnContextAvailableListener {
    public final Hilt_TransparentActivity activity;

    public Hilt_TransparentActivity$1(Hilt_TransparentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_TransparentActivity activity = this.activity;
        // The flag is set before injecting, so a repeated callback never injects twice.
        if (!activity.injected) {
            activity.injected = true;
            // generatedComponent creates the component on first use, so the cast always sees a
            // built component.
            TransparentActivity_GeneratedInjector injector = (TransparentActivity_GeneratedInjector) activity.generatedComponent();
            TransparentActivity transparentActivity = (TransparentActivity) activity;
            injector.injectComponents2();
        }

    }
}
