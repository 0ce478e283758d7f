/*
 * Completes a comment post. On an accepted response it clears the field and reply target, marks
 * commentPosted so the reloaded list scrolls to position 0, leaves deep-link mode and reloads with
 * a fresh count. On a rejected response only the send button is re-enabled, keeping the text.
 * Transport failures show an error and re-enable both field and button.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SendCommentResultCallback implements Callback<Void> {

    public final SendCommentClickListener clickListener;

    public SendCommentResultCallback(SendCommentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (UtilsCommon.isDead(this.clickListener.fragment)) {
            return;
        }

        if (ErrorHandler.handleResponseError(this.clickListener.fragment.getContext(), response)) {
            this.clickListener.fragment.notifyCompositionChanged();
            this.clickListener.fragment.editText.setText("");
            this.clickListener.fragment.commentPosted = true;
            CompositionCommentFragment.setParentComment(this.clickListener.fragment, null);
            this.clickListener.fragment.mShowDeeplinkCommentOnly = false;
            this.clickListener.fragment.reloadComments(true);
        } else {
            // The text stays in the field so the user can send it again.
            this.clickListener.sendButton.setEnabled(true);
        }

        // Re-enabled in both branches; on success the cleared field keeps send disabled through
        // the text watcher.
        this.clickListener.fragment.editText.setEnabled(true);
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (UtilsCommon.isDead(this.clickListener.fragment)) {
            return;
        }

        ErrorHandler.showErrorInGroup(this.clickListener.fragment.requireContext(), t, this.clickListener.fragment.coordinatorLayout);
        this.clickListener.fragment.editText.setEnabled(true);
        this.clickListener.sendButton.setEnabled(true);
    }
}
