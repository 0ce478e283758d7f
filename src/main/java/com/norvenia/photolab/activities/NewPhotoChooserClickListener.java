/*
 * Handles five click behaviours of NewPhotoChooserActivity with one listener class, picked by the
 * mode given at construction. Each branch does nothing if the activity is already destroyed.
 * Otherwise, depending on the mode, it shows the portrait guide, asks for storage permission
 * through whichever fragment fills the pager container, opens a web banner guide, shows a tutorial
 * dialog, or logs a tap and returns to the category screen.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class NewPhotoChooserClickListener implements View.OnClickListener {

    /**
     * Values 0 to 3 pick their own cases, and every other value runs the back-to-category branch.
     */
    public final int mode;

    public final NewPhotoChooserActivity activity;

    public NewPhotoChooserClickListener(NewPhotoChooserActivity newPhotoChooserActivity, int i) {
        this.mode = i;
        this.activity = newPhotoChooserActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                NewPhotoChooserActivity activity = this.activity;
                activity.getClass();
                if (!UtilsCommon.isDestroyed(activity)) {
                    // The permission state is refreshed right after the guide call, within the
                    // same click.
                    activity.showNeuroPortraitGuide();
                    activity.refreshPermissionState();
                }
                break;
            case 1:
                NewPhotoChooserActivity activity1 = this.activity;
                activity1.getClass();
                if (!UtilsCommon.isDestroyed(activity1)) {
                    // The pager container may hold either chooser fragment, and the request goes
                    // through whichever one is present. A detached fragment, or one of any other
                    // type, gets no request.
                    Fragment fragment = activity1.getSupportFragmentManager().findFragmentById(R.id.photo_chooser_pager_container);
                    if (!UtilsCommon.isDetached(fragment)) {
                        if (fragment instanceof PhotoChooserPagerFragment) {
                            PhotoChooserPagerFragment photoChooserPagerFragment = (PhotoChooserPagerFragment) fragment;
                            photoChooserPagerFragment.getClass();
                            // Both fragment types request the same storage permission with true as
                            // the flag. The camera fragment routes it through its own
                            // PermissionHelper and permission callback.
                            photoChooserPagerFragment.requestPermissions(true, PermissionHelper.Companion.getStoragePermission());
                        } else if (fragment instanceof PhotoChooserCameraPreviewFragment) {
                            PhotoChooserCameraPreviewFragment photoChooserCameraPreviewFragment = (PhotoChooserCameraPreviewFragment) fragment;
                            photoChooserCameraPreviewFragment.permissionHelper.requestPermission(PermissionHelper.Companion.getStoragePermission(), true, photoChooserCameraPreviewFragment.permissionCallback);
                        }
                    }
                }
                break;
            case 2:
                NewPhotoChooserActivity activity2 = this.activity;
                activity2.getClass();
                if (!UtilsCommon.isDestroyed(activity2)) {
                    // The banner is built from a fixed id and the activity itself, with null
                    // passed as the third argument of createIntent.
                    activity2.startActivity(WebBannerActivity.createIntent(activity2, new Banner("ai-drawing__guide", activity2), null, true));
                }
                break;
            case 3:
                NewPhotoChooserActivity activity3 = this.activity;
                activity3.getClass();
                // show() is called only while the activity is alive. The help icon is hidden only
                // when show() returns true, so a dialog that did not appear keeps the icon
                // visible.
                if (!UtilsCommon.isDestroyed(activity3) && PhotoChooserWebTutorialDialogFragment.show(activity3, activity3.template, activity3.tutorialCallback, true)) {
                    activity3.setHelpIconVisible(false);
                }
                break;
            default:
                NewPhotoChooserActivity activity4 = this.activity;
                activity4.getClass();
                if (!UtilsCommon.isDestroyed(activity4)) {
                    // The tap is logged with this screen's name and the legacy ids of both the
                    // template and the category. Both template and mCategoryModel are dereferenced
                    // here, so they must be set whenever this branch runs.
                    AnalyticsEvent.logButtonTapped(activity4, "back_to_category", AnalyticsUtils.getActivityScreenName(activity4), activity4.template.legacyId, activity4.mCategoryModel.legacyId, null, null, null);
                    CategoryModel categoryModel = activity4.mCategoryModel;
                    // An existing CategoryActivityPortrait in
                    // the task is brought forward with the activities above it cleared, instead of
                    // a new copy being stacked.
                    Intent intent = new Intent(activity4, CategoryActivityPortrait.class);
                    intent.putExtra("category", categoryModel);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity4.startActivity(intent);
                }
                break;
        }
    }
}
