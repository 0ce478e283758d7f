/*
 * Posts the text in the comment fragment's edit field as a new comment or as a reply. A tap is
 * ignored when the button is disabled, and a tap that closes an open action mode does only that.
 * Signed-out users are sent to login under REQUEST_SIGN_IN instead of posting. Otherwise the field
 * and button are disabled and the request is enqueued; SendCommentResultCallback re-enables them
 * and reloads the list.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;

class SendCommentClickListener implements View.OnClickListener {
    public final CompositionCommentFragment fragment;
    public final View sendButton;

    public SendCommentClickListener(CompositionCommentFragment fragment, View sendButton) {
        this.fragment = fragment;
        this.sendButton = sendButton;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isDead(this.fragment) ||
                !this.sendButton.isEnabled() || this.fragment.dismissActionMode()) {
            return;
        }

        final Context context = this.fragment.requireContext();

        if (!UserToken.hasToken(context)) {
            Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Comment, this.fragment.composition.id, false);
            this.fragment.withExtraTheme(intent);
            this.fragment.startActivityForResult(intent, CompositionCommentFragment.REQUEST_SIGN_IN);
            return;
        }

        String text = this.fragment.editText.getText().toString().trim();

        // The text watcher already disables send for blank input; this guards against whitespace
        // that trims to nothing.
        if (text.length() == 0) return;

        AnalyticsEvent.commentCreate(context, this.fragment.composition.getAnalyticId(), text.length(), this.fragment.mParentCommentId,
                this.fragment.composition.meOwner);

        // Disabled so a second tap cannot post twice while the request runs; the result callback
        // re-enables them.
        this.fragment.editText.setEnabled(false);
        this.sendButton.setEnabled(false);

        final CompositionAPI api = RestClient.getClient(context);
        Call<Void> call;
        // Posted as a reply only when a parent is set and its mention is still in the text; with
        // the mention gone the comment is posted at top level.
        if (this.fragment.mParentCommentId > 0 && text.contains(this.fragment.mParentLink)) {
            call = api.comment(this.fragment.composition.id, text, this.fragment.mParentCommentId);
        } else {
            call = api.comment(this.fragment.composition.id, text);
        }

        call.enqueue(new SendCommentResultCallback(this));
    }
}
