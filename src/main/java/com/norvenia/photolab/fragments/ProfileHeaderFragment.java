/*
 * Shows a profile header: picture, social icon, likes, followers and following counters and, for
 * another user, follow and unfollow buttons. onViewCreated reads the arguments, binds the views
 * and builds a ProfileLoadCallback. loadProfile fetches the signed-in user or the given user id,
 * and that callback either fills the counters or shows an error with a retry button. Reloads
 * happen on resume, on a ProfileChangedEvent, on retry, through ConnectionLiveData and after an
 * accepted follow response. Follow taps go through FollowClickListener, an unfollow confirmation
 * dialog and FollowResultCallback; without a token they start login and set mPendingFollow, which
 * the next successful load consumes.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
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
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.portrait.ProfileInfoActivityPortrait;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.loaders.ProfileActivitiesLoader;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileHeaderFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.createTag("ProfileHeaderFragment");

    /**
     * Set when a follow tap needs a login first. ProfileHeaderFragment$$StateSaver keeps it across
     * state restores. showError clears it, and so does the next successful load of another user's
     * profile.
     */
    @State
    protected boolean mPendingFollow;

    // arguments
    public int profileUserId;
    /**
     * Read from the "proxy_user_id" argument and used only in the follow analytics event; it is
     * null when that argument is absent.
     */
    public String proxyUserId;
    /**
     * True only when a user is signed in and the uid argument is that user's id or is absent. It
     * decides which endpoint is called, whether likes opens a screen and whether follow buttons
     * are shown.
     */
    public boolean isOwnProfile;

    /**
     * Counter views are looked up in onViewCreated and written by ProfileLoadCallback.onResponse;
     * the unread ones are hidden when their count is zero or less.
     */
    public TextView likesUnreadCounter;
    public TextView likesCounter;
    public TextView likesLabel;
    public TextView followersUnreadCounter;
    public TextView followersCounter;
    public TextView followersLabel;
    public TextView followingCounter;
    public TextView followingLabel;
    /**
     * Shown by ProfileLoadCallback.showError and hidden again by its own click handler before the
     * reload.
     */
    public View retryButton;

    /**
     * Stays null until onViewCreated gets past the arguments check, so until then loadProfile
     * sends nothing.
     */
    public Callback<CompositionAPI.UserResult> userCallback;

    /**
     * Each call enqueues a new asynchronous request with no deduplication, so triggers that arrive
     * together each start one, and every response updates the views through userCallback.
     */
    public final void loadProfile() {
        if (!UtilsCommon.isDead(this) && userCallback != null) {
            Context context = getContext();
            // The own profile is fetched with me() rather than by id, which also covers
            // profileUserId being -1 when no uid argument was given.
            if (isOwnProfile) {
                RestClient.getClient(context).me().enqueue(userCallback);
            } else {
                RestClient.getClient(context).user(profileUserId).enqueue(userCallback);
            }
        }
    }


    /**
     * Delivered on the main thread once EventBusUtils registers the fragment in onViewCreated. The
     * event's contents are never read, so any profile change reloads this header.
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
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_profile_header, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the counters after returning from the info screen or
        // from login. That reload is also where a pending follow gets completed.
        loadProfile();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens before the arguments check, so the fragment receives events even
        // when it returns early below.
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
        // Without arguments no views are bound and userCallback stays null, so the header keeps
        // its inflated layout and loadProfile does nothing.
        if (arguments == null) {
            return;
        }

        context = getContext();
        final int userId = Profile.getUserId(context);

        profileUserId = arguments.getInt(Intent.EXTRA_UID, -1);
        // Example with signed-in id 42: no uid gives -1 and counts as own; uid 42 is own; uid 7 is
        // another user. When getUserId returns -1, no profile counts as own, even with uid -1.
        isOwnProfile = userId != -1 && (profileUserId == userId || profileUserId == -1);
        proxyUserId = arguments.getString("proxy_user_id");
        // The own picture comes from stored profile data; another user's picture comes from the
        // "user_profile_pic" argument and may be null.
        final String profilePic = isOwnProfile ? Profile.getProfilePicture(context) : arguments.getString("user_profile_pic");
        final String title = arguments.getString(Intent.EXTRA_TITLE);

        profileCounters = view.findViewById(R.id.profile_counters_container);

        socialIcon = (ImageView) view.findViewById(R.id.profile_social_icon);
        profilePicture = (ImageView) view.findViewById(R.id.profile_picture);
        CompositionAPI.User.loadProfilePicture(profilePic, Glide.with(this), profilePicture);

        View likesView = view.findViewById(R.id.likes_counter);
        View followersView = view.findViewById(R.id.followers_counter);
        View followingView = view.findViewById(R.id.following_counter);

        // One listener serves all three counters. The view id picks the kind, and any id other
        // than likes or followers is treated as FOLLOWING.
        View.OnClickListener openActivityListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // When isLockedStartNextActivity reports a lock, the tap is ignored. Otherwise
                // updateLockTime is called at once, even on the path that later returns without
                // starting anything.
                if (UtilsCommon.isDead(ProfileHeaderFragment.this) || isLockedStartNextActivity()) {
                    return;
                }
                updateLockTime();

                UserInfo info = null;
                final UserInfo.Kind kind;
                String tab = null;
                CharSequence count1 = null;
                CharSequence count2 = null;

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

                // The likes counter only opens a screen for the own profile. Its listener is also
                // attached only in that case, so this check is a second guard.
                if (kind == UserInfo.Kind.ACTIVITY) {
                    if (!isOwnProfile) {
                        return;
                    }
                }

                // count2 stays null for FOLLOWING, which has no unread counter.
                switch (kind) {
                    case ACTIVITY:
                        tab = "likes";
                        count1 = likesCounter.getText();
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

                // The own flag is sent as the string "1" or "0". Null counts are passed as null
                // rather than as the text "null".
                AnalyticsEvent.profileCounterClick(getActivity(), tab, AnalyticsUtils.getScreenName(getActivity()),
                        Integer.toString(isOwnProfile ? 1:0), count1 != null ? count1.toString() : null,
                        count2 != null ? count2.toString() : null, null, null);

                // The UserInfo carries the kind plus either the user id or -2. The title argument
                // is forwarded so the info screen shows the same title.
                Intent intent = new Intent(context, ProfileInfoActivityPortrait.class);
                intent.putExtra("user_action", info);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                startActivity(withExtraTheme(intent));
            }
        };


        // Likes stays unclickable on another user's profile.
        if (isOwnProfile) {
            likesView.setOnClickListener(openActivityListener);
        }
        followersView.setOnClickListener(openActivityListener);
        followingView.setOnClickListener(openActivityListener);

        // Each counter block reuses the same child ids, so these lookups are scoped to the block's
        // own view. The following block has no unread counter.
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
        // Retry puts the header back into its loading state, with the spinner on and the message
        // and button off, before sending a new request.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(ProfileHeaderFragment.this)) {
                    return;
                }
                profileCounters.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                loadProfile();
            }
        });

        CompatibilityHelper.tintProgressBar(progressBar);

        // The callback captures this view hierarchy's views. Each onViewCreated therefore builds a
        // new one, so later loads update the current views.
        userCallback = new ProfileLoadCallback(this, progressContainer, profileCounters, socialIcon,
                context, followButton, unfollowButton, progressBar, progressText);

        // Tied to the view lifecycle owner, so this reload hook stops with the view rather than
        // with the fragment.
        ConnectionLiveData.observeConnection(context, getViewLifecycleOwner(), this::loadProfile);
    }

    /**
     * Turns a profile response into the header's UI: counters and follow buttons on success, the
     * error state otherwise. It holds the non-public views directly and reaches the counter fields
     * and flags through the fragment.
     */
    static final class ProfileLoadCallback implements Callback<CompositionAPI.UserResult> {
        public final Context context;
        public final View followButton;
        public final ProfileHeaderFragment fragment;
        public final ImageView socialIcon;
        public final View unfollowButton;
        public final ProgressBar progressBar;
        public final TextView progressText;
        public final View progressContainer;
        public final View countersContainer;

        public ProfileLoadCallback(final ProfileHeaderFragment fragment, final View progressContainer,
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
            // Responses that arrive after the fragment is gone are dropped, so no view is touched.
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
                // A successful response without a user leaves the header as it was, spinner
                // included.
                if (user == null) {
                    return;
                }

                this.progressContainer.setVisibility(View.GONE);
                this.countersContainer.setVisibility(View.VISIBLE);
                // Ordinals 0, 1 and 2 each pick one of three drawables. Any other type, a missing
                // item or a missing type leaves the icon unchanged.
                final CompositionAPI.SocialItem validSocialItem = user.getValidSocialItem();
                if (validSocialItem != null && validSocialItem.getType() != null) {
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
                // Example: newLikes 3 shows the unread badge with the formatted 3, while newLikes
                // 0 sets the text but hides it. The followers badge below works the same way.
                final int newLikes = userResult.newLikes;
                int visibility2;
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

                // Follow buttons only exist on other profiles. Exactly one of the two is shown,
                // chosen by whether the signed-in user already follows this one.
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

                    // One listener serves both buttons and decides which tap is valid from the
                    // user's state. It keeps this user object for later taps.
                    final View.OnClickListener listener = new FollowClickListener(this, user);
                    this.followButton.setOnClickListener(listener);
                    this.unfollowButton.setOnClickListener(listener);

                    // Finishes a follow started before login: if the reloaded user is still not
                    // followed and a token now exists, the click runs FollowClickListener as a
                    // real tap. The flag is cleared either way, so this fires at most once per
                    // pending follow.
                    if (this.fragment.mPendingFollow && !user.isMeFollowing() && UserToken.hasToken(this.context)) {
                        this.followButton.performClick();
                    }
                    this.fragment.mPendingFollow = false;
                }
            } else {
                // Non-success HTTP responses show the server's error message through the same
                // error state as network failures.
                this.showError(ErrorHandler.getErrorMessage(response));
            }
        }

        /**
         * Clearing mPendingFollow here means a failed load drops any follow that was waiting for
         * login.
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

        /**
         * Handles taps on both buttons for the user from one response; FollowResultCallback later
         * updates that same user object.
         */
        static final class FollowClickListener implements View.OnClickListener {

            public final CompositionAPI.User user;
            public final ProfileLoadCallback callback;

            public FollowClickListener(final ProfileLoadCallback callback, final CompositionAPI.User user) {
                this.callback = callback;
                this.user = user;
            }

            @Override
            public void onClick(final View v) {
                if (UtilsCommon.isDead(this.callback.fragment)) {
                    return;
                }

                // Without a token, this starts login and marks the follow as pending. After the next
                // successful load, ProfileLoadCallback clicks follow if it is still needed.
                if (!UserToken.hasToken(this.callback.context)) {
                    this.callback.fragment.mPendingFollow = true;
                    final Intent intent = CompositionLoginActivity.createIntent(this.callback.context,
                            CompositionLoginActivity.From.Follow, this.user.uid, false);
                    this.callback.fragment.withExtraTheme(intent);
                    // When the fragment resumes after login, onResume reloads the profile, and the
                    // load callback completes the pending follow.
                    this.callback.fragment.startActivityForResult(intent, 51735);
                    return;
                }

                // Example: a user not yet followed gives follow true. A tap on the follow button
                // gives true ^ true, which is false, so it proceeds. A tap on the unfollow button
                // gives true ^ false, so it is ignored, and a button that does not match the
                // current state does nothing.
                final boolean follow = !this.user.isMeFollowing();
                final boolean isFollowButton = v == this.callback.followButton;
                if (follow ^ isFollowButton) {
                    return;
                }

                final Callback<Void> callback = new FollowResultCallback(this, follow);
                final CompositionAPI client = RestClient.getClient(this.callback.context);
                // Follow is sent at once; unfollow first asks for confirmation and then sends the
                // request from UnfollowConfirmListener.
                if (follow) {
                    client.follow(this.user.uid).enqueue(callback);
                } else {
                    UnFollowDialogFragment.show(this.callback.fragment.getActivity(), this.user,
                            new UnfollowConfirmListener(this, client, callback));
                }
            }

            /**
             * Applies a finished follow or unfollow request; the follow field records which of the
             * two was sent.
             */
            static final class FollowResultCallback implements Callback<Void> {

                public final boolean follow;
                public final FollowClickListener clickListener;

                public FollowResultCallback(final FollowClickListener clickListener, final boolean follow) {
                    this.clickListener = clickListener;
                    this.follow = follow;
                }

                @Override
                public final void onFailure(Call<Void> call, Throwable t) {
                    if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
                        return;
                    }

                    // A failure only shows an error; the buttons and the cached user stay
                    // unchanged.
                    ErrorHandler.showError(this.clickListener.callback.context, t);
                }

                @Override
                public final void onResponse(Call<Void> call, Response<Void> response) {
                    if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
                        return;
                    }
                    // The UI is only updated when handleResponseError returns true.
                    if (ErrorHandler.handleResponseError(this.clickListener.callback.context, response)) {
                        AnalyticsEvent.followClick(this.clickListener.callback.fragment.getActivity(), this.follow,
                                Profile.getUserId(this.clickListener.callback.context),
                                AnalyticsUtils.getScreenName(this.clickListener.callback.fragment.getActivity()),
                                clickListener.callback.fragment.proxyUserId, this.clickListener.user.uid);
                        // The cached user is updated first, so the next tap's XOR check matches
                        // the new state. The buttons are then flipped at once, the profile is
                        // reloaded for fresh counts, and JUST_FOLLOWED is notified for content
                        // observers, after an unfollow as well as a follow.
                        this.clickListener.user.me.isFollowing = this.follow;
                        this.clickListener.callback.followButton.setVisibility(this.follow ? View.GONE : View.VISIBLE);
                        this.clickListener.callback.unfollowButton.setVisibility(this.follow ? View.VISIBLE : View.GONE);
                        this.clickListener.callback.fragment.loadProfile();
                        this.clickListener.callback.context.getContentResolver().notifyChange(ProfileActivitiesLoader.JUST_FOLLOWED, null);
                    }
                }
            }

            /**
             * Sends the unfollow only when the dialog reports the positive button; any other
             * button sends nothing.
             */
            static final class UnfollowConfirmListener implements DialogInterface.OnClickListener {

                public final CompositionAPI client;
                public final Callback callback;
                public final FollowClickListener clickListener;

                public UnfollowConfirmListener(final FollowClickListener clickListener, final CompositionAPI client, final Callback callback) {
                    this.clickListener = clickListener;
                    this.client = client;
                    this.callback = callback;
                }

                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
                        return;
                    }

                    if (n == DialogInterface.BUTTON_POSITIVE) {
                        this.client.unfollow(this.clickListener.user.uid).enqueue(this.callback);
                    }
                }
            }
        }
    }
}
