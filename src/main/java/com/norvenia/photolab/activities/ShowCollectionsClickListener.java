/*
 * Handles the snackbar action offered after a bookmark is saved. If the chooser activity is still
 * alive, it logs a user-profile-opened event and posts a ShowCollectionsEvent on the default
 * EventBus. It then launches the profile or main screen on the collection feed.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import com.norvenia.photolab.events.ShowCollectionsEvent;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

class ShowCollectionsClickListener implements View.OnClickListener {
    public final NewPhotoChooserBookmarkCallback parent;

    public ShowCollectionsClickListener(NewPhotoChooserBookmarkCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onClick(View v) {
        NewPhotoChooserActivity activity = this.parent.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            AnalyticsEvent.logUserProfileOpened(0, this.parent.context, "other", null, true);
            NewPhotoChooserActivity hostActivity = this.parent.activity;
            // The post happens before launchProfileOrMain, so subscribers registered at that point
            // receive the event before the launch call.
            EventBus.getDefault().post(new ShowCollectionsEvent());
            UserProfileActivity.launchProfileOrMain(hostActivity, hostActivity, null, FeedFragment.FeedType.COLLECTION);
        }
    }
}
