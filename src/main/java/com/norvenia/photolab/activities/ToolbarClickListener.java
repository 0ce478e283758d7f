/*
 * Routes toolbar clicks by the integer action code given at construction. Code 0 opens the photo
 * chooser from the share screen, code 1 shares the result through a specific app's launcher
 * activity, and any other code opens the user profile. Codes 0 and 1 cast the activity to
 * ShareActivity, so they must only be used with one. Every branch first checks that the activity
 * is not finishing or destroyed.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ToolbarClickListener implements View.OnClickListener {

    public final ToolbarActivity activity;
    /**
     * 0 and 1 are share-screen actions; any other value falls through to the profile action.
     */
    public final int action;

    public ToolbarClickListener(ToolbarActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                ShareActivity shareActivity = (ShareActivity) activity;
                // Nothing starts if the activity is closing or the start of a next activity is
                // locked. The lock time is refreshed before the chooser is started.
                if (!UtilsCommon.isFinishingOrDestroyed(shareActivity) && !shareActivity.isLockedStartNextActivity()) {
                    shareActivity.updateLockTime();
                    shareActivity.startActivity(NeuroPortraitHelper.builtPhotoChooserIntent(shareActivity, false));
                }
                break;
            }
            case 1: {
                ShareActivity shareActivity = (ShareActivity) activity;
                if (!UtilsCommon.isFinishingOrDestroyed(shareActivity) && !shareActivity.isLockedStartNextActivity()) {
                    PackageManager packageManager = shareActivity.getPackageManager();
                    // Look up Instagram's launcher activity
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setPackage("com.instagram.android");
                    // resolveActivity returns null when no launcher activity exists for that
                    // package, so nothing happens if the app is not installed.
                    ResolveInfo info = packageManager.resolveActivity(intent, 0);
                    if (info != null) {
                        info.resolvePackageName = "stub_resolve_pkg_share_to_ig";
                    }
                    if (info != null) {
                        Intent shareIntent = ShareActivityHelper.createShareIntent(shareActivity);
                        ProcessingResultEvent.Kind resultKind = shareActivity.mProcessingResult.kind;
                        // GIF results are shared as VIDEO; all other kinds pass through unchanged.
                        // For example, Kind.GIF becomes Kind.VIDEO, and any other kind stays as it
                        // is.
                        ProcessingResultEvent.Kind kind = resultKind == ProcessingResultEvent.Kind.GIF
                                ? ProcessingResultEvent.Kind.VIDEO : resultKind;
                        shareActivity.startShareIntent(shareIntent, new AppShareItem(null, kind, info));
                    }
                }
                break;
            }
            default: {
                // The profile click is logged and the sidebar action recorded before the profile
                // or main screen is launched.
                if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
                    AnalyticsEvent.logUserProfileClick(0, activity, "sidebar", null, true);
                    activity.drawerWrapper.recordSidebarAction(AnalyticsEvent.SidebarActionType.code);
                    UserProfileActivity.launchProfileOrMain(activity, activity, null, null);
                }
                break;
            }
        }
    }

}
