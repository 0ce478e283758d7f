/*
 * Shows one server-loaded list of a profile in a RecyclerView that is built in code, with a
 * centered progress bar over it. The UserInfo taken from the arguments picks the kind of list and,
 * through it, both the adapter and the request. reloadInfo keeps at most one list request in
 * pendingCall and cancels the older one. ListCallback drops any reply that belongs to a cancelled
 * call or a dead fragment. Row taps go through SimpleOpenListener, which reads the tapped view's
 * id. Follow changes go through setFollowing and FollowCallback, which change the row only after
 * the server accepts.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.ProfileActivitiesAdapter;
import com.norvenia.photolab.adapters.ProfileFollowAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function0;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One list of a profile, as its UserInfo says: the own profile's activity (likes, comments,
 * reposts of the user's combos), or the followers or followings of a user. The list is loaded
 * from the server and again when the connection comes back. Tapping a person opens their profile;
 * tapping an activity opens its combo; the follow buttons follow and unfollow.
 */
public class ProfileInfoFragment extends ToolbarFragment {

    /**
     * This is the tag under which the list adapter is registered.
     */
    public static final String TAG = UtilsCommon.getTag("ProfileInfoFragment");

    /**
     * The user id UserInfo uses for the signed-in user's own profile.
     */
    public static final int OWN_PROFILE = -2;

    /**
     * It is null when the arguments carry none, and then no list is ever requested.
     */
    public UserInfo userInfo;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public ProfileActivitiesAdapter activitiesAdapter;
    public ProfileFollowAdapter followAdapter;
    /**
     * This is the list request still running, or null. It is cleared when the request ends and
     * cancelled when it is replaced or the view goes away.
     */
    public Call<?> pendingCall;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: the list fills the frame and the progress bar sits centered
        // above it.
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        root.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        root.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The list description is read from the "user_action" argument. Without it the spinner is
        // hidden and the screen stays empty.
        userInfo = args != null ? (UserInfo) args.getParcelable("user_action") : null;
        if (userInfo == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        SimpleOpenListener listener = new SimpleOpenListener(this);
        GroupAdapter groupAdapter;
        // Only the adapter that matches the kind is created. The other stays null, so every later
        // path reads the adapter of its own kind.
        if (userInfo.kind == UserInfo.Kind.ACTIVITY) {
            groupAdapter = activitiesAdapter = new ProfileActivitiesAdapter(this, listener);
        } else {
            groupAdapter = followAdapter = new ProfileFollowAdapter(this, listener);
        }
        // The single adapter is wrapped as the only group of a group adapter.
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.singletonList(groupAdapter)));

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
        ConnectionLiveData.observeConnection(requireContext(), getViewLifecycleOwner(), new FragmentListener(this, 14));
        // This is the first load. Later loads come through the connection observer.
        reloadInfo();
    }

    @Override
    public void onDestroyView() {
        // Cancelling makes the callback return early on isCanceled, so a late reply never touches
        // the views of a destroyed view.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        super.onDestroyView();
    }

    /**
     * Asks the server for the list again; a running request is dropped first.
     */
    @SuppressWarnings("unchecked")
    public void reloadInfo() {
        // The dead check and the null check make the call a no-op before the view is set up or
        // after it is gone.
        if (UtilsCommon.isDead(this) || userInfo == null) {
            return;
        }
        // The older call is cancelled so that its reply, arriving late, can't overwrite the newer
        // list.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        CompositionAPI api = RestClient.getClient(requireContext());
        // The own profile uses the "me" endpoints, which take no user id.
        boolean own = userInfo.userId == OWN_PROFILE;
        switch (userInfo.kind) {
            case ACTIVITY: {
                Call<List<CompositionAPI.UserActivity>> call = api.meActivities();
                pendingCall = call;
                call.enqueue(new ListCallback<CompositionAPI.UserActivity>() {
                    @Override
                    public void onList(List<CompositionAPI.UserActivity> list) {
                        // The count is read before the list is swapped, so refreshFromCount gets
                        // both sizes. For example, it gets 5 from the old count and then 3 from
                        // the new list.
                        int oldCount = activitiesAdapter.getItemCount();
                        activitiesAdapter.activities = list;
                        activitiesAdapter.refreshFromCount(oldCount);
                    }
                });
                break;
            }
            default: {
                // Four endpoints are possible. FOLLOWERS on the own profile uses meFollowers, and
                // on another user followers(id). Any other non-activity kind uses meFollowing or
                // following(id) in the same way.
                Call<List<CompositionAPI.User>> call = userInfo.kind == UserInfo.Kind.FOLLOWERS
                        ? (own ? api.meFollowers() : api.followers(userInfo.userId))
                        : (own ? api.meFollowing() : api.following(userInfo.userId));
                pendingCall = call;
                call.enqueue(new ListCallback<CompositionAPI.User>() {
                    @Override
                    public void onList(List<CompositionAPI.User> list) {
                        int oldCount = followAdapter.getItemCount();
                        followAdapter.users = list;
                        followAdapter.refreshFromCount(oldCount);
                    }
                });
            }
        }
    }

    /**
     * Follows or unfollows the user of a list row; the unfollow asks first. The row changes once
     * the server agrees.
     */
    public void setFollowing(final CompositionAPI.User user, final boolean follow) {
        // The context and the client are taken now, while the fragment surely lives. The dialog
        // answer may come much later.
        final Context context = requireContext();
        final CompositionAPI api = RestClient.getClient(context);
        if (!follow) {
            // An unfollow needs a confirmation. The click re-checks that the fragment still lives,
            // because it may have died while the dialog was open.
            UnFollowDialogFragment.show(requireActivity(), user, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!UtilsCommon.isDead(ProfileInfoFragment.this)) {
                        api.unfollow(user.uid).enqueue(new FollowCallback(user, false));
                    }
                }
            });
            return;
        }
        // A follow is sent at once, without a dialog.
        api.follow(user.uid).enqueue(new FollowCallback(user, true));
    }

    /**
     * Ends a list request: the progress goes away, and a list or the error is shown while the
     * fragment lives.
     */
    public abstract class ListCallback<T> implements Callback<List<T>> {

        /**
         * It gets the body of a successful reply, or an empty list when the body is null; it never
         * gets null.
         */
        public abstract void onList(List<T> list);

        @Override
        public void onResponse(@NonNull Call<List<T>> call, @NonNull Response<List<T>> response) {
            // A cancelled call or a dead fragment returns before pendingCall is cleared. A newer
            // call stored there is therefore left alone.
            if (call.isCanceled() || UtilsCommon.isDead(ProfileInfoFragment.this)) {
                return;
            }
            pendingCall = null;
            progressBar.setVisibility(View.GONE);
            // The list is shown only when handleResponseError returns true. Otherwise that helper
            // deals with the failed reply, and the old rows stay.
            if (ErrorHandler.handleResponseError(getContext(), response)) {
                List<T> body = response.body();
                onList(body != null ? body : new ArrayList<T>());
            }
        }

        @Override
        public void onFailure(@NonNull Call<List<T>> call, @NonNull Throwable t) {
            if (call.isCanceled() || UtilsCommon.isDead(ProfileInfoFragment.this)) {
                return;
            }
            // A failure clears the spinner the same way a reply does, and the old rows stay.
            pendingCall = null;
            progressBar.setVisibility(View.GONE);
            ErrorHandler.showError(getContext(), t);
        }
    }

    /**
     * Applies a confirmed follow or unfollow to the user's row.
     */
    public class FollowCallback implements Callback<Void> {
        public final CompositionAPI.User user;
        public final boolean follow;

        public FollowCallback(CompositionAPI.User user, boolean follow) {
            this.user = user;
            this.follow = follow;
        }

        @Override
        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
            // The row is not changed when the fragment is gone or when the reply is an error.
            if (UtilsCommon.isDead(ProfileInfoFragment.this)
                    || !ErrorHandler.handleResponseError(getContext(), response)) {
                return;
            }
            // A user without a relation object gets one here, so the follow flag has somewhere to
            // live.
            if (user.me == null) {
                user.me = new CompositionAPI.Me();
            }
            user.me.isFollowing = follow;
            // The adapter is null on activity lists, where the follow buttons can't be tapped.
            if (followAdapter != null) {
                followAdapter.refreshAll();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
            if (!UtilsCommon.isDead(ProfileInfoFragment.this)) {
                ErrorHandler.showError(getContext(), t);
            }
        }
    }

    /**
     * Taps on list rows. The view tells what was tapped: a person's picture or name opens their
     * profile, the follow buttons follow or unfollow, and the rest of an activity row opens its
     * combo once its templates are joined.
     */
    public static class SimpleOpenListener implements OnItemClickListener {

        /**
         * The fragment is held as outer, and every tap checks that it still lives.
         */
        public final ProfileInfoFragment outer;

        public SimpleOpenListener(ProfileInfoFragment outer) {
            this.outer = outer;
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            final ProfileInfoFragment fragment = outer;
            // The position is NO_POSITION while the holder is leaving the list; such taps are
            // ignored.
            int position = holder.getAdapterPosition();
            // Taps are dropped while isLockedStartNextActivity is true. Each path below that opens
            // a screen calls updateLockTime first.
            if (UtilsCommon.isDead(fragment) || position == RecyclerView.NO_POSITION
                    || fragment.isLockedStartNextActivity()) {
                return;
            }
            Context context = fragment.requireContext();
            // The holder type tells which adapter owns the row, since only the adapter of this
            // list's kind exists.
            if (holder instanceof ProfileFollowAdapter.Holder) {
                CompositionAPI.User user = fragment.followAdapter.getItem(position);
                if (user == null) {
                    return;
                }
                int id = view.getId();
                // button1 follows and button2 unfollows; any other view of the row opens the
                // profile of a valid user.
                if (id == android.R.id.button1 || id == android.R.id.button2) {
                    fragment.setFollowing(user, id == android.R.id.button1);
                } else if (user.isValid()) {
                    fragment.updateLockTime();
                    UserProfileActivity.openProfile(context, fragment, user, false, null, null);
                }
                return;
            }

            // Any other holder is an activity row.
            final CompositionAPI.UserActivity activity = fragment.activitiesAdapter.getItem(position);
            if (activity == null) {
                return;
            }
            // The icon opens the profile of the person who acted, not the combo.
            if (view.getId() == android.R.id.icon) {
                if (activity.user != null && activity.user.isValid()) {
                    fragment.updateLockTime();
                    UserProfileActivity.openProfile(context, fragment, activity.user, false, null, null);
                }
                return;
            }
            // An activity without a doc has nothing to open.
            final CompositionAPI.Doc doc = activity.doc;
            if (doc == null) {
                return;
            }
            fragment.updateLockTime();
            // The application context is used in the background task, so the task does not hold
            // the activity.
            final Context appContext = context.getApplicationContext();
            ToolbarActivity toolbarActivity = (ToolbarActivity) fragment.requireActivity();
            // The spinner is shown before the work starts. The tapped view's id, the activity's
            // type, its user and its comment all go to OpenCompositionCallback with the doc.
            toolbarActivity.setProgressVisible(true);
            // The block given to executeAsync joins the template models into the one-element doc
            // list and returns the doc for the callback.
            KtUtils.Companion.executeAsync("openComposition", fragment, new Function0<Object>() {
                        @Override
                        public Object invoke() {
                            ArrayList<CompositionAPI.Doc> docs = new ArrayList<>(1);
                            docs.add(doc);
                            // A new empty map is passed on each tap, so no templates are reused
                            // from earlier joins.
                            FeedLoader.joinTemplateModels(appContext, new HashMap<Integer, TemplateModel>(), docs, true);
                            return doc;
                        }
                    },
                    new OpenCompositionCallback(this, doc, toolbarActivity, activity.getType(), activity.user,
                            context, view.getId(), activity.comment));
        }
    }
}
