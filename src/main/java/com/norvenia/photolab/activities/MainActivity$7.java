package com.norvenia.photolab.activities;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Launch-reason handler that always marks the banner as stopped and unlocks the drawer, whether or
 * not a banner was started.
 */
class MainActivity$7 implements ShowOnLaunchReasonCallback {
    public final MainActivity activity;

    public MainActivity$7(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLaunchReason(ShowOnLaunchReason reason) {
        if (UtilsCommon.isDestroyed(this.activity) || this.activity.showOnLaunchReasonCallback != this) {
            return;
        }
        this.activity.showOnLaunchReasonCallback = null;
        // A null reason or NO starts no banner, but the steps below still run.
        if (reason != null && reason != ShowOnLaunchReason.NO) {
            MainActivity mainActivity = this.activity;
            WebBannerActivity.startFromLaunch(mainActivity, 382, reason);
        }
        this.activity.z1();
        this.activity.mWebBannerStopped = true;
        DrawerWrapper drawerWrapper = this.activity.drawerWrapper;
        if (drawerWrapper != null) {
            // Mode 0 unlocks the drawer.
            drawerWrapper.drawerLayout.setDrawerLockMode(0);
        }
        // Runs the deferred action once and clears it so it cannot run again.
        Runnable pendingRunnable = this.activity.pendingRunnable2;
        if (pendingRunnable != null && this.activity.mWebBannerStopped) {
            pendingRunnable.run();
            this.activity.pendingRunnable2 = null;
        }
    }
}
