package com.norvenia.photolab.activities;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Launch-reason handler that, with no reason to show a banner, locks the drawer while loading is
 * visible.
 */
class MainActivity$6 implements ShowOnLaunchReasonCallback {
    public final MainActivity activity;

    public MainActivity$6(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLaunchReason(ShowOnLaunchReason reason) {
        // Ignored after destroy or once another callback has replaced this one. Clearing the field
        // first makes it act only once.
        if (UtilsCommon.isDestroyed(this.activity) || this.activity.showOnLaunchReasonCallback != this) {
            return;
        }
        this.activity.showOnLaunchReasonCallback = null;
        // No reason: when loading is not shown, the pending runnable runs only if the banner was
        // already stopped. Otherwise the stopped flag is reset and the drawer is locked closed.
        if (reason == null || reason == ShowOnLaunchReason.NO) {
            if (!this.activity.loadingVisible) {
                this.activity.z1();
                Runnable pendingRunnable = this.activity.pendingRunnable2;
                if (pendingRunnable != null && this.activity.mWebBannerStopped) {
                    pendingRunnable.run();
                    this.activity.pendingRunnable2 = null;
                }
                return;
            }
            this.activity.mWebBannerStopped = false;
            DrawerWrapper drawerWrapper = this.activity.drawerWrapper;
            if (drawerWrapper != null) {
                drawerWrapper.drawerLayout.setDrawerLockMode(1);
            }
            return;
        }
        this.activity.z1();
        // With a reason, the web banner is started for result with request code 382.
        WebBannerActivity.startFromLaunch(this.activity, 382, reason);
    }
}
