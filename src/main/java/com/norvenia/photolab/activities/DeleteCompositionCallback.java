/*
 * Completes the server-side deletion of a composition started by DeleteCompositionDialogListener.
 * An accepted response removes the local history entry, notifies the feed loader and closes the
 * chooser activity. A rejected response or a network failure dismisses the progress dialog the
 * listener showed before enqueuing. Both paths are skipped once the activity is reported
 * destroyed.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.db.HistorySource;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeleteCompositionCallback implements Callback<Void> {
    public final DeleteCompositionDialogListener dialogListener;

    public DeleteCompositionCallback(DeleteCompositionDialogListener listener) {
        this.dialogListener = listener;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        NewPhotoChooserActivity activity = this.dialogListener.menuListener.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            // When handleResponseError returns false, only the progress dialog is dismissed and
            // the activity stays open on the composition.
            if (!ErrorHandler.handleResponseError(this.dialogListener.context, response)) {
                ProgressDialogFragment.dismissExisting(this.dialogListener.menuListener.activity.getSupportFragmentManager());
                return;
            }
            HistorySource.deleteAsync(this.dialogListener.context, this.dialogListener.model);
            FeedLoader.notifyFeedChanged(this.dialogListener.context);
            // The success path never dismisses the progress dialog; it finishes the activity whose
            // fragment manager holds it.
            this.dialogListener.menuListener.activity.finish();
        }
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        NewPhotoChooserActivity activity = this.dialogListener.menuListener.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            ProgressDialogFragment.dismissExisting(this.dialogListener.menuListener.activity.getSupportFragmentManager());
            ErrorHandler.showError(this.dialogListener.context, t);
        }
    }
}
