/*
 * Refreshes a composition model from the server document and updates the chooser screen with it.
 * With handleNotFound set, a 404 deletes the local history entry, shows a not-found toast and
 * finishes the activity. Otherwise an accepted response copies the bookmark, like, owner and
 * children fields into the model and clears its outdated flag. It then runs the optional success
 * runnable and refreshes the counters, like state and menu items.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;

import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.HistorySource;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserFetchCallback implements Callback<CompositionAPI.Doc> {
    public final NewPhotoChooserActivity activity;
    /**
     * Only when this is true does a 404 close the screen; when it is false, a 404 goes to
     * handleResponseError like any other status.
     */
    public final boolean handleNotFound;
    public final Activity hostActivity;
    public final CompositionModel model;
    public final Runnable onSuccess;

    public NewPhotoChooserFetchCallback(NewPhotoChooserActivity newPhotoChooserActivity, boolean z, Activity activity, CompositionModel compositionModel, Runnable runnable) {
        this.activity = newPhotoChooserActivity;
        this.handleNotFound = z;
        this.hostActivity = activity;
        this.model = compositionModel;
        this.onSuccess = runnable;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            if (this.handleNotFound) {
                // the composition was removed on the server
                if (response.code() == 404) {
                    HistorySource.deleteAsync(this.hostActivity, this.model);
                    Utils.showToast(this.hostActivity, R.string.photo_chooser_web_not_found, ToastType.ERROR);
                    activity.finish();
                    return;
                }
            }
            if (ErrorHandler.handleResponseError(this.hostActivity, response)) {
                CompositionAPI.Doc body = response.body();
                // Only these fields are copied; every other field of the model keeps its value.
                this.model.meBookmarked = body.isMeBookmarked();
                this.model.likes = body.likes;
                this.model.meLiked = body.isMeLiked();
                this.model.meOwner = body.isMeOwner();
                this.model.amountChildren = body.amountChildren;
                this.model.outdated = false;
                // onSuccess runs after the model is updated and before the screen refreshes, so it
                // sees the new values.
                if (this.onSuccess != null) {
                    this.onSuccess.run();
                }
                activity.updateCommentsCount();
                activity.updateChildrenCount();
                activity.updateLikesState();
                activity.updateComposeMenuItems();
            }
        }
    }

    @Override
    public final void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            // A failure passes the collapsing toolbar to the error handler and leaves the model
            // unchanged, including its outdated flag.
            ErrorHandler.showErrorInGroup(this.hostActivity, t, activity.collapsingToolbar);
        }
    }
}
