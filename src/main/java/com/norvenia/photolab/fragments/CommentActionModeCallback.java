/*
 * Drives the contextual toolbar menu shown while a comment or the description is selected in the
 * comment fragment. On creation it tints the status bar and picks one of three menus from the
 * selection fields the fragment filled in. A tap is logged to analytics and then either opens the
 * description editor or enqueues a delete, description-clear or report request, whose reply goes
 * to CommentActionResultCallback. When the mode ends it clears the fragment's reference, restores
 * the status bar and clears the selection, so the fragment must set its mSelected* fields before
 * starting the mode.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.CompositionEditActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;

class CommentActionModeCallback implements ActionMode.Callback {

    /**
     * Owning fragment; its selection fields (mSelectedCommentId, mSelectedCommentUserId,
     * mSelectedCommentText, mIsSelectedDescription) are the input every callback here reads.
     */
    public final CompositionCommentFragment fragment;

    public CommentActionModeCallback(CompositionCommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels the action mode when the fragment is already detached or
        // finishing.
        if (UtilsCommon.isDead(this.fragment)) {
            return false;
        }

        BaseActivity a = (BaseActivity) this.fragment.getActivity();
        // Falls back to white when the theme does not define colorPrimaryContainer;
        // onDestroyActionMode undoes this tint.
        int color = MaterialColors.getColor(a, R.attr.colorPrimaryContainer, Color.WHITE);
        a.applyStatusBarColor(color);

        MenuInflater inflater = mode.getMenuInflater();
        // Cleared first so a re-created mode holds only the one menu resource inflated below.
        menu.clear();

        Context context = this.fragment.requireContext();
        int uid = Profile.getUserId(context);
        // Example: signed-in user 7 selects the description of composition owned by 7, giving the
        // description menu; comment by 9 on a composition owned by 7, giving the own-content menu
        // because the owner may act on it; comment by 9 on a composition owned by 12, or any
        // comment while signed out, giving the report menu.
        boolean showDelete = fragment.mIsSelectedDescription && fragment.composition.userUid == uid;
        boolean isMine = UserToken.hasToken(context) && (this.fragment.mSelectedCommentUserId == uid || this.fragment.composition.userUid == uid);
        inflater.inflate(showDelete
                        ? R.menu.mix_description_contextual
                        : isMine ? R.menu.new_photochooser_contextual : R.menu.abuse_contextual,
                menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so the menu built in
        // onCreateActionMode stays as is.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int itemId = item.getItemId();
        // Ignores taps when nothing is selected (-1 is the cleared marker) or the item is none of
        // the three handled ids; returning false leaves the mode open.
        if (UtilsCommon.isDead(this.fragment) || this.fragment.mSelectedCommentId == -1 ||
                !(itemId == R.id.delete || itemId == R.id.abuse || itemId == R.id.edit)) {
            return false;
        }

        final FragmentActivity activity = this.fragment.requireActivity();
        if (itemId == R.id.edit) {
            AnalyticsEvent.editCommentTapped(activity, this.fragment.composition.getAnalyticId(), AnalyticsEvent.CommentOwner.Description);

            // Opens the editor prefilled with the selected text; its result returns to the
            // fragment under REQUEST_EDIT_DESCRIPTION, which dismisses this mode and reloads.
            Intent intent = CompositionEditActivity.create(activity, this.fragment.composition, this.fragment.mSelectedCommentText);
            this.fragment.withExtraTheme(intent);
            this.fragment.startActivityForResult(intent, CompositionCommentFragment.REQUEST_EDIT_DESCRIPTION);
            return true;
        }

        boolean isDelete = item.getItemId() == R.id.delete;

        AnalyticsEvent.CommentOwner owner = AnalyticsEvent.CommentOwner.get(activity, this.fragment.mSelectedCommentUserId, this.fragment.composition.userUid, this.fragment.mIsSelectedDescription);
        if (isDelete) {
            // Analytics identifies a description by the composition id and a comment by its own
            // id.
            long commentId = this.fragment.mIsSelectedDescription ? this.fragment.composition.id : this.fragment.mSelectedCommentId;
            AnalyticsEvent.deleteComment(activity, commentId, owner);
        } else {
            int commentId = this.fragment.mSelectedCommentId;
            AnalyticsEvent.addReport(activity, commentId, owner);
        }

        final CompositionAPI api = RestClient.getClient(activity);

        Call<Void> call;

        if (isDelete && this.fragment.mIsSelectedDescription) {
            // override a previous description with an empty one -> delete
            call = api.setDescription(this.fragment.composition.id, RestClient.getGson().toJson(new CompositionAPI.DescriptionHolder("")));
        } else {
            // Reports of a selected description also reach this branch and send the description
            // entry's own comment id.
            final long compositionId = this.fragment.composition.id;
            final int commentId = this.fragment.mSelectedCommentId;
            call = isDelete ? api.deleteComment(compositionId, commentId)
                    : api.abuseComment(compositionId, commentId);
        }

        // The mode stays open while the request runs; the result callback dismisses it only after
        // a successful response.
        call.enqueue(new CommentActionResultCallback(this, isDelete));

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared before the dead check so dismissActionMode and startActionMode never act on a
        // finished mode.
        this.fragment.actionMode = null;

        if (UtilsCommon.isDead(this.fragment)) {
            return;
        }

        FragmentActivity activity = this.fragment.requireActivity();
        // Toolbar activities get their toolbar theme back, others the surface colour, undoing the
        // tint from onCreateActionMode.
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).applyStatusBarTheme(((ToolbarActivity) activity).toolbarTheme);
        } else {
            BaseActivity a = (BaseActivity) activity;
            a.applyStatusBarColor(a.getSurfaceColor(a));
        }

        if (this.fragment.commentChoiceController != null) {
            // Selecting -1 clears the choice; the controller's callback then resets the fragment's
            // selection fields.
            this.fragment.commentChoiceController.select(-1);
        }
    }
}
