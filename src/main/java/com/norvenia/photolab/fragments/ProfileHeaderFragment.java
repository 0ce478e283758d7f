package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.ProfileInfoActivityPortrait;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Callback;

/**
 * Header of a profile screen. It loads the user (own profile through me(), others by id) and shows
 * the likes, followers and following counters. For other users it also shows the follow/unfollow
 * buttons.
 */
public class ProfileHeaderFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.createTag("ProfileHeaderFragment");

    /**
     * Set when a follow was tapped without a login token and login was started. It is kept across
     * recreation so the follow can finish once the profile reloads with a token.
     */
    @State
    protected boolean mPendingFollow;

    // arguments
    public int profileUserId;
    public String proxyUserId;
    public boolean isOwnProfile;

    public TextView likesUnreadCounter;
    public TextView likesCounter;
    public TextView likesLabel;
    public TextView followersUnreadCounter;
    public TextView followersCounter;
    public TextView followersLabel;
    public TextView followingCounter;
    public TextView followingLabel;
    public View retryButton;

    /**
     * Built at the end of onViewCreated. While it is null, loadProfile sends no request.
     */
    public Callback<CompositionAPI.UserResult> userCallback;

    /**
     * The own profile always goes through me(), so profileUserId may be -1 here. Nothing is sent
     * once the fragment is dead or before the callback exists.
     */
    public final void loadProfile() {
        if (!UtilsCommon.isDead(this) && userCallback != null) {
            Context context = getContext();
            if (isOwnProfile) {
                RestClient.getClient(context).me().enqueue(userCallback);
            } else {
                RestClient.getClient(context).user(profileUserId).enqueue(userCallback);
            }
        }
    }


    /**
     * Any profile change reloads the header. It runs on the main thread because the callback
     * updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(final ProfileChangedEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        loadProfile();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_header, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every resume so the counters are fresh after returning from other screens.
        loadProfile();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before the arguments check. Without arguments, events still arrive, but
        // loadProfile stays a no-op.
        EventBusUtils.Companion.registerFragment(this);

        View profileCounters;
        ImageView socialIcon;
        ImageView profilePicture;
        final Context context;
        View followButton;
        View unfollowButton;
        ProgressBar progressBar;
        TextView progressText;

        final Bundle arguments = getArguments();
        // Without arguments no view is wired and userCallback stays null.
        if (arguments == null) {
            return;
        }

        context = getContext();
        final int userId = Profile.getUserId(context);

        // -1 means no user id was passed.
        profileUserId = arguments.getInt(Intent.EXTRA_UID, -1);
        // Own profile only when logged in and the id is missing or equal to ours. Example:
        // logged-in user 42 opening id 42 or no id gets the own view. A logged-out user (-1) never
        // does.
        isOwnProfile = userId != -1 && (profileUserId == userId || profileUserId == -1);
        proxyUserId = arguments.getString("proxy_user_id");
        // The own picture comes from stored Profile data; other users' pictures come from the
        // arguments.
        final String profilePic = isOwnProfile ? Profile.getProfilePicture(context) : arguments.getString("user_profile_pic");
        final String title = arguments.getString(Intent.EXTRA_TITLE);

        profileCounters = view.findViewById(R.id.profile_counters_container);

        socialIcon = (ImageView) view.findViewById(R.id.profile_social_icon);
        profilePicture = (ImageView) view.findViewById(R.id.profile_picture);
        CompositionAPI.User.loadProfilePicture(profilePic, Glide.with(this), profilePicture);

        View likesView = view.findViewById(R.id.likes_counter);
        View followersView = view.findViewById(R.id.followers_counter);
        View followingView = view.findViewById(R.id.following_counter);

        View.OnClickListener openActivityListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Ignored while the start lock is held. updateLockTime then takes the lock, so
                // rapid repeat taps open only one screen.
                if (UtilsCommon.isDead(ProfileHeaderFragment.this) || isLockedStartNextActivity()) {
                    return;
                }
                updateLockTime();

                UserInfo info = null;
                final UserInfo.Kind kind;
                String tab = null;
                CharSequence count1 = null;
                CharSequence count2 = null;

                // Any view other than the likes and followers counters maps to FOLLOWING.
                if (view.getId() == R.id.likes_counter) {
                    kind = UserInfo.Kind.ACTIVITY;
                } else if (view.getId() == R.id.followers_counter) {
                    kind = UserInfo.Kind.FOLLOWERS;
                } else {
                    kind = UserInfo.Kind.FOLLOWING;
                }

                // own profile is passed as -2 instead of the user id
                int user = isOwnProfile ? -2 : profileUserId;
                info = new UserInfo(kind, user);

                // The likes screen opens only for the own profile. The listener is also attached
                // only in that case.
                if (kind == UserInfo.Kind.ACTIVITY) {
                    if (!isOwnProfile) {
                        return;
                    }
                }

                switch (kind) {
                    case ACTIVITY:
                        tab = "likes";
                        count1 = likesCounter.getText();
                        // Unread views are null-checked. The following counter has no unread
                        // value, so count2 stays null there.
                        count2 = likesUnreadCounter != null ? likesUnreadCounter.getText() : null;
                        break;
                    case FOLLOWERS:
                        tab = "followers";
                        count1 = followersCounter.getText();
                        count2 = followersUnreadCounter != null ? followersUnreadCounter.getText() : null;
                        break;
                    case FOLLOWING:
                        tab = "following";
                        count1 = followingCounter.getText();
                        break;
                }

                // The own-profile flag is sent as "1" or "0". Counts are sent as the formatted
                // text shown on screen, not as raw numbers.
                AnalyticsEvent.profileCounterClick(getActivity(), tab, AnalyticsUtils.getScreenName(getActivity()),
                        Integer.toString(isOwnProfile ? 1:0), count1 != null ? count1.toString() : null,
                        count2 != null ? count2.toString() : null, null, null);

                Intent intent = new Intent(context, ProfileInfoActivityPortrait.class);
                intent.putExtra("user_action", info);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                startActivity(withExtraTheme(intent));
            }
        };


        // Likes are clickable only on the own profile. Followers and following are always
        // clickable.
        if (isOwnProfile) {
            likesView.setOnClickListener(openActivityListener);
        }
        followersView.setOnClickListener(openActivityListener);
        followingView.setOnClickListener(openActivityListener);

        // All three counters use the same child ids. Each lookup is scoped to its container so it
        // finds that counter's own views.
        likesUnreadCounter = (TextView) likesView.findViewById(R.id.unread_counter);
        likesCounter = (TextView) likesView.findViewById(R.id.main_counter);
        likesLabel = (TextView) likesView.findViewById(R.id.label);

        followersUnreadCounter = (TextView) followersView.findViewById(R.id.unread_counter);
        followersCounter = (TextView) followersView.findViewById(R.id.main_counter);
        followersLabel = (TextView) followersView.findViewById(R.id.label);

        followingCounter = (TextView) followingView.findViewById(R.id.main_counter);
        followingLabel = (TextView) followingView.findViewById(R.id.label);

        followButton = view.findViewById(R.id.btn_follow);
        unfollowButton = view.findViewById(R.id.btn_unfollow);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressText = (TextView) view.findViewById(R.id.progress_text);

        View progressContainer = view.findViewById(R.id.progressbar_container);
        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(ProfileHeaderFragment.this)) {
                    return;
                }
                // Brings back the loading state that showError replaced, then reloads.
                profileCounters.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                loadProfile();
            }
        });

        CompatibilityHelper.tintProgressBar(progressBar);

        // Created after every view is found, since it holds them. From here on, loadProfile sends
        // requests.
        userCallback = new ProfileHeaderFragment$3(this, progressContainer, profileCounters, socialIcon,
                context, followButton, unfollowButton, progressBar, progressText);

        // Reloads the profile on connection updates.
        ConnectionLiveData.observeConnection(context, getViewLifecycleOwner(), this::loadProfile);
    }

}
