package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.loaders.ProfileActivitiesLoader;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the result of a follow or unfollow request. follow tells which of the two was sent.
 */
class ProfileHeaderFragment$3$1$1 implements Callback<Void> {

    public final boolean follow;
    public final ProfileHeaderFragment$3$1 clickListener;

    public ProfileHeaderFragment$3$1$1(final ProfileHeaderFragment$3$1 clickListener, final boolean follow) {
        this.clickListener = clickListener;
        this.follow = follow;
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        // Results that arrive after the fragment is gone are dropped.
        if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
            return;
        }

        ErrorHandler.showError(this.clickListener.callback.context, t);
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
            return;
        }
        // Runs only when checkResponse accepts the response. It logs the click, updates the cached
        // state, swaps the buttons right away, reloads the counters and notifies JUST_FOLLOWED
        // observers.
        if (ErrorHandler.handleResponseError(this.clickListener.callback.context, response)) {
            AnalyticsEvent.followClick(this.clickListener.callback.fragment.getActivity(), this.follow,
                    Profile.getUserId(this.clickListener.callback.context),
                    AnalyticsUtils.getScreenName(this.clickListener.callback.fragment.getActivity()),
                    clickListener.callback.fragment.proxyUserId, this.clickListener.user.uid);
            // The click listener decides the next action from this value, so it must match the
            // server before the next tap.
            this.clickListener.user.me.isFollowing = this.follow;
            this.clickListener.callback.followButton.setVisibility(this.follow ? View.GONE : View.VISIBLE);
            this.clickListener.callback.unfollowButton.setVisibility(this.follow ? View.VISIBLE : View.GONE);
            this.clickListener.callback.fragment.loadProfile();
            this.clickListener.callback.context.getContentResolver().notifyChange(ProfileActivitiesLoader.JUST_FOLLOWED, null);
        }
    }
}
