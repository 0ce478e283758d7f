/*
 * Handles the server's reply to a like or unlike request started from the photo chooser's like
 * button. Because the reply arrives asynchronously, both callbacks first return without doing
 * anything once the chooser activity is finishing or destroyed. A failure shows the error against
 * that activity's collapsing toolbar. A response goes to ErrorHandler.handleResponseError, and
 * only when that returns true is the composition fetched again, then followed by a
 * MixLikePostRunnable built from the stored id and composition.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;

import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.MixLikePostRunnable;

class CompositionLikeCallback implements Callback<Void> {
    public final Activity context;
    public final NewPhotoChooserActionClickListener parent;

    public final CompositionModel composition;

    /**
     * Composition id captured when the request was sent, so the follow-up runnable uses that id
     * even if the activity's composition has changed since.
     */
    public final long id;

    public CompositionLikeCallback(final NewPhotoChooserActionClickListener parent, final NewPhotoChooserActivity activity, final long id,
            final CompositionModel composition) {
        this.parent = parent;
        this.context = activity;
        this.id = id;
        this.composition = composition;
    }

    @Override
    public final void onFailure(final Call<Void> call, final Throwable t) {
        // The activity is read through the parent listener, while the context field is only passed
        // to ErrorHandler.
        final NewPhotoChooserActivity activity = this.parent.activity;
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        ErrorHandler.showErrorInGroup(this.context, t, activity.collapsingToolbar);
    }

    @Override
    public final void onResponse(final Call<Void> call, final Response<Void> response) {
        final NewPhotoChooserActivity activity = this.parent.activity;
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        if (ErrorHandler.handleResponseError(this.context, response)) {
            activity.fetchCompositionThen(false, new MixLikePostRunnable(this.id, this.composition));
        }
    }
}
