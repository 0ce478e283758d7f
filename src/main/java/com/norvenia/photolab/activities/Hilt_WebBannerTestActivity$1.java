package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_WebBannerTestActivity$1 implements OnContextAvailableListener {
    public final Hilt_WebBannerTestActivity activity;

    public Hilt_WebBannerTestActivity$1(Hilt_WebBannerTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        // Delegates to injectMembers, whose flag makes repeated context callbacks harmless.
        activity.injectMembers();
    }
}
