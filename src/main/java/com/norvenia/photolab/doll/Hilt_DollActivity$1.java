package com.norvenia.photolab.doll;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_DollActivity$1 implements OnContextAvailableListener {
    public final Hilt_DollActivity activity;

    public Hilt_DollActivity$1(Hilt_DollActivity activity) {
        this.activity = activity;
    }

    @Override // androidx.activity.contextaware.OnContextAvailableListener
    public final void onContextAvailable(Context context) {
        // The flag limits injection to one run, even if a context becomes available again.
        if (!this.activity.injected) {
            this.activity.injected = true;
            ((DollActivity_GeneratedInjector) this.activity.generatedComponent()).injectDollActivity();
        }
    }
}
