package com.norvenia.photolab.activities.web_banner;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_WebBannerActivity$1 implements OnContextAvailableListener {
    public final Hilt_WebBannerActivity activity;

    public Hilt_WebBannerActivity$1(Hilt_WebBannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        // Delegates to injectMembers, whose flag makes repeated callbacks harmless.
        this.activity.injectMembers();
    }
}
