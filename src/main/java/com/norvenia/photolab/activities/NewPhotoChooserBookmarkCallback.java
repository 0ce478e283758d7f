/*
 * Applies the result of a bookmark toggle request for the composition shown in the chooser. When
 * handleResponseError accepts the response, the callback sets the model's meBookmarked to the
 * opposite of the state captured before the request. It logs an add or remove favourites event
 * with the composition and user ids and shows a snackbar on the app bar coordinator. It then
 * refreshes the compose menu items and notifies the feed loader. A failure shows the error. Both
 * paths do nothing once the activity is reported destroyed.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.google.android.material.snackbar.Snackbar;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserBookmarkCallback implements Callback<Void> {
    public final NewPhotoChooserActivity activity;
    public final Context context;
    public final long id;
    public final CompositionModel model;
    /**
     * This is the state before the request. The new state is always its negation, so a repeated
     * response sets the same value rather than toggling twice.
     */
    public final boolean wasBookmarked;

    public NewPhotoChooserBookmarkCallback(NewPhotoChooserActivity newPhotoChooserActivity, Context context, CompositionModel compositionModel, boolean z, long j) {
        this.activity = newPhotoChooserActivity;
        this.context = context;
        this.model = compositionModel;
        this.wasBookmarked = z;
        this.id = j;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            if (ErrorHandler.handleResponseError(this.context, response)) {
                // The new state comes from wasBookmarked. For example, if it was false,
                // meBookmarked becomes true and the event name below is add_to_favourites.
                this.model.meBookmarked = !this.wasBookmarked;
                Context applicationContext = activity.getApplicationContext();
                boolean meBookmarked = this.model.meBookmarked;
                int userId = Profile.getUserId(this.context);
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(applicationContext);
                String eventName = meBookmarked ? "add_to_favourites" : "remove_from_favourites";
                EventParams.Builder builder = EventParams.builder();
                builder.putLong(this.id, "compositionId");
                builder.putInt(userId, "user_id");
                builder.putString("screenName", "photo_chooser");
                manager.logEvent(eventName, builder.build(), false);
                // The text follows the old state: removed if it was bookmarked, saved otherwise.
                Snackbar make = Snackbar.make(activity.appBarCoordinator, this.wasBookmarked ? R.string.profile_collection_removed : R.string.profile_collection_saved, Snackbar.LENGTH_SHORT);
                // Only a newly saved bookmark gets the show action, which opens collections
                // through ShowCollectionsClickListener.
                if (!this.wasBookmarked) {
                    make.setAction(R.string.profile_collection_show, new ShowCollectionsClickListener(this));
                }
                make.show();
                // The menu is refreshed after the model change so it shows the new bookmark state.
                activity.updateComposeMenuItems();
                FeedLoader.notifyFeedChanged(this.context);
            }
        }
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            ErrorHandler.showError(this.context, t);
        }
    }
}
