package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the profile load. On success it fills the counters and the social icon and, for other
 * users, sets up the follow buttons. On failure or an error response it shows the message with a
 * retry button.
 */
class ProfileHeaderFragment$3 implements Callback<CompositionAPI.UserResult> {
    public final Context context;
    public final View followButton;
    public final ProfileHeaderFragment fragment;
    public final ImageView socialIcon;
    public final View unfollowButton;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final View progressContainer;
    public final View countersContainer;

    public ProfileHeaderFragment$3(final ProfileHeaderFragment fragment, final View progressContainer,
                            final View profileCounters, final ImageView socialIcon,
                            final Context context, final View followButton,
                            final View unfollowButton, final ProgressBar progressBar,
                            final TextView progressText) {
        this.fragment = fragment;
        this.progressContainer = progressContainer;
        this.countersContainer = profileCounters;
        this.socialIcon = socialIcon;
        this.context = context;
        this.followButton = followButton;
        this.unfollowButton = unfollowButton;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    @Override
    public final void onFailure(Call<CompositionAPI.UserResult> call, Throwable t) {
        if (UtilsCommon.isDead(this.fragment)) {
            return;
        }
        showError(ErrorHandler.getErrorText(this.context, t, false));
    }

    @Override
    public final void onResponse(Call<CompositionAPI.UserResult> call, Response<CompositionAPI.UserResult> response) {
        if (UtilsCommon.isDead(this.fragment)) {
            return;
        }

        if (response.isSuccessful()) {
            final CompositionAPI.UserResult userResult = response.body();
            final CompositionAPI.User user = userResult.user;
            // A successful response without a user leaves the loading state untouched.
            if (user == null) {
                return;
            }

            this.progressContainer.setVisibility(View.GONE);
            this.countersContainer.setVisibility(View.VISIBLE);
            final CompositionAPI.SocialItem validSocialItem = user.getValidSocialItem();
            if (validSocialItem != null && validSocialItem.getType() != null) {
                // The icon is picked by the ordinal of the type, so the order of that enum's
                // constants must match these cases. Other ordinals keep the current icon.
                switch (validSocialItem.getType().ordinal()) {
                    case 0:
                        this.socialIcon.setImageResource(R.drawable.ic_facebook_profile);
                        break;
                    case 1:
                        this.socialIcon.setImageResource(R.drawable.ic_ig_profile2);
                        break;
                    case 2:
                        this.socialIcon.setImageResource(R.drawable.ic_google_profile);
                        break;
                    default:
                        break;
                }
            }
            final int newLikes = userResult.newLikes;
            int visibility2;
            // The unread badge shows only for counts above zero. Zero or negative hides it.
            if (newLikes > 0) {
                visibility2 = View.VISIBLE;
            } else {
                visibility2 = View.GONE;
            }
            this.fragment.likesUnreadCounter.setVisibility(visibility2);
            this.fragment.likesUnreadCounter.setText(Utils.formatCount(this.context, newLikes));
            this.fragment.likesCounter.setText(Utils.formatCount(this.context, user.likes));
            this.fragment.likesLabel.setText(R.string.profile_likes_string);
            final int newFollowers = userResult.newFollowers;
            int visibility3;
            if (newFollowers > 0) {
                visibility3 = View.VISIBLE;
            } else {
                visibility3 = View.GONE;
            }
            this.fragment.followersUnreadCounter.setVisibility(visibility3);
            this.fragment.followersUnreadCounter.setText(Utils.formatCount(this.context, newFollowers));
            this.fragment.followersCounter.setText(Utils.formatCount(this.context, user.followers));
            this.fragment.followersLabel.setText(R.string.profile_followers_string);
            this.fragment.followingCounter.setText(Utils.formatCount(this.context, user.following));
            this.fragment.followingLabel.setText(R.string.profile_following_string);

            // The follow buttons are set up only for other users' profiles.
            if (!this.fragment.isOwnProfile) {
                int visibility4;
                if (user.isMeFollowing()) {
                    visibility4 = View.GONE;
                } else {
                    visibility4 = View.VISIBLE;
                }
                this.followButton.setVisibility(visibility4);
                int visibility5;
                if (user.isMeFollowing()) {
                    visibility5 = View.VISIBLE;
                } else {
                    visibility5 = View.GONE;
                }
                this.unfollowButton.setVisibility(visibility5);

                // A fresh listener is bound to each loaded user, so clicks act on the latest
                // following state.
                final View.OnClickListener listener = new ProfileHeaderFragment$3$1(this, user);
                this.followButton.setOnClickListener(listener);
                this.unfollowButton.setOnClickListener(listener);

                // Finishes a follow started before login. It runs only once a token exists and the
                // user is not yet followed. The flag is cleared either way, so it fires at most
                // once.
                if (this.fragment.mPendingFollow && !user.isMeFollowing() && UserToken.hasToken(this.context)) {
                    this.followButton.performClick();
                }
                this.fragment.mPendingFollow = false;
            }
        } else {
            this.showError(ErrorHandler.getErrorMessage(response));
        }
    }

    /**
     * Also clears the pending follow, so a later successful load does not follow on its own.
     */
    public final void showError(final String text) {
        this.fragment.mPendingFollow = false;
        this.countersContainer.setVisibility(View.GONE);
        this.progressContainer.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.VISIBLE);
        this.progressText.setText(text);
        this.fragment.retryButton.setVisibility(View.VISIBLE);
    }
}
