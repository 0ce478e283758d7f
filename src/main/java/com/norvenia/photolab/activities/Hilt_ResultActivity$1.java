package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_ResultActivity$1 implements OnContextAvailableListener {
    public final Hilt_ResultActivity activity;

    public Hilt_ResultActivity$1(Hilt_ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_ResultActivity hiltResultActivity = this.activity;
        // The flag makes injection run at most once, even if the context becomes available again.
        if (hiltResultActivity.injected) {
            return;
        }
        hiltResultActivity.injected = true;
        // The cast relies on the component returned by generatedComponent implementing this
        // injector interface.
        ResultActivity_GeneratedInjector injector = (ResultActivity_GeneratedInjector) hiltResultActivity.generatedComponent();
        ResultActivity resultActivity = (ResultActivity) hiltResultActivity;
        injector.injectResultActivity();
    }
}
