package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.view.View;

import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Callback;

/**
 * One listener shared by the follow and unfollow buttons of the currently loaded user.
 */
class ProfileHeaderFragment$3$1 implements View.OnClickListener {

    public final CompositionAPI.User user;
    public final ProfileHeaderFragment$3 callback;

    public ProfileHeaderFragment$3$1(final ProfileHeaderFragment$3 callback, final CompositionAPI.User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onClick(final View v) {
        if (UtilsCommon.isDead(this.callback.fragment)) {
            return;
        }

        // Without a token, this starts login and marks the follow as pending. After the next
        // successful load, ProfileHeaderFragment$3 clicks follow if it is still needed.
        if (!UserToken.hasToken(this.callback.context)) {
            this.callback.fragment.mPendingFollow = true;
            final Intent intent = CompositionLoginActivity.createIntent(this.callback.context,
                    CompositionLoginActivity.From.Follow, this.user.uid, false);
            this.callback.fragment.withExtraTheme(intent);
            this.callback.fragment.startActivityForResult(intent, 51735);
            return;
        }

        // The action comes from the current state, not from the button tapped. Example: already
        // following and follow tapped gives follow=false and isFollowButton=true. The XOR is then
        // true, so the tap is ignored.
        final boolean follow = !this.user.isMeFollowing();
        final boolean isFollowButton = v == this.callback.followButton;
        if (follow ^ isFollowButton) {
            return;
        }

        final Callback<Void> callback = new ProfileHeaderFragment$3$1$1(this, follow);
        final CompositionAPI client = RestClient.getClient(this.callback.context);
        // Follow is sent at once. Unfollow asks for confirmation first.
        if (follow) {
            client.follow(this.user.uid).enqueue(callback);
        } else {
            UnFollowDialogFragment.show(this.callback.fragment.getActivity(), this.user,
                    new ProfileHeaderFragment$3$1$2(this, client, callback));
        }
    }
}
