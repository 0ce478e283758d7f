package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_MainActivity$1 implements OnContextAvailableListener {
    public Hilt_MainActivity$1(Hilt_MainActivity activity) {
        this.activity = activity;
    }

    public final Hilt_MainActivity activity;

    @Override
    public final void onContextAvailable(Context context) {
        // The flag makes injection run only once, even if the context becomes available again.
        if (!activity.injected) {
            activity.injected = true;
            ((MainActivity_GeneratedInjector) activity.generatedComponent()).injectMainActivity();
        }
    }
}
