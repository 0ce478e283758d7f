/*
 * Handles the server reply to a delete or report request started from the comment action mode. On
 * an accepted response a delete refreshes the composition, leaves deep-link-only mode and reloads
 * the comments, also posting an empty description when the description was deleted; a report only
 * shows a toast. Both paths then close the action mode. Transport failures show an error in the
 * fragment's coordinator layout and leave the mode open.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.informe.barbify.R;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CommentActionResultCallback implements Callback<Void>{
    public final CommentActionModeCallback actionCallback;
    /**
     * True for a comment delete or description clear, false for a report.
     */
    public final boolean isDelete;

    public CommentActionResultCallback(CommentActionModeCallback actionCallback, boolean isDelete) {
        this.actionCallback = actionCallback;
        this.isDelete = isDelete;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (UtilsCommon.isDead(this.actionCallback.fragment)) {
            return;
        }

        Context c = this.actionCallback.fragment.requireContext();
        // The success path runs only when this returns true; otherwise the action mode stays open
        // for another try.
        if (ErrorHandler.handleResponseError(c, response)) {
            if (this.isDelete) {
                this.actionCallback.fragment.notifyCompositionChanged();
                this.actionCallback.fragment.mShowDeeplinkCommentOnly = false;
                // Passing true makes the loader fetch the comment count again, since the delete
                // changed it.
                this.actionCallback.fragment.reloadComments(true);
                if (this.actionCallback.fragment.mIsSelectedDescription) {
                    // Posted sticky so a subscriber registering after this moment still receives
                    // the cleared description.
                    EventBus.getDefault().postSticky(new DescriptionChangedEvent(this.actionCallback.fragment.composition.id, ""));
                }
            } else {
                Utils.showToast(c,R.string.mixes_report_sent, ToastType.MESSAGE);
            }
            this.actionCallback.fragment.dismissActionMode();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (UtilsCommon.isDead(this.actionCallback.fragment)) {
            return;
        }

        ErrorHandler.showErrorInGroup(this.actionCallback.fragment.requireContext(), t, this.actionCallback.fragment.coordinatorLayout);
    }
}
