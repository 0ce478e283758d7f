/*
 * Chooses the child fragment in the feed container from the login state. With a user token it
 * shows the profile tabs feed; without one it shows either a login-tabs screen or a login screen,
 * depending on a settings flag. That choice is re-checked when the view is created, on every start
 * and on each ProfileChangedEvent from the event bus. Two flags, awaitingLogin and trackLoginSkip,
 * track whether a login screen was shown and then left without logging in. Analytics are logged
 * when the page is unselected, and again when the fragment is destroyed before its state was
 * saved.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CommonHelpers;

public class ProfileFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener {
    public static final int defaultTab = 0;

    /**
     * Set by updateFeedContent on every logged-out pass, and cleared once the login-shown event
     * has been logged on leaving the page.
     */
    public boolean awaitingLogin;
    /**
     * Set once state has been saved and never cleared here, so onDestroy leaves the pending skip
     * to the saved bundle instead of reporting it.
     */
    public boolean stateSaved;
    /**
     * Written to and read from the Bundle by the generated state saver, so a pending skip report
     * survives recreation.
     */
    @State
    boolean trackLoginSkip;

    static {
        UtilsCommon.tag("ProfileFragment");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBusUtils.Companion.registerFragment(this);
        updateFeedContent();
        FbMigrateDialogFragment.showMigrateDialogIfNeeded(getActivity());

        if (CommonHelpers.isForcePageSelected(getArguments())) {
            onPageSelected();
        }
    }

    @Override
    public final void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;

        // Forwards selection only to a child that implements the listener; any other child, such
        // as a login screen, is left alone.
        final Fragment feedFragment = getChildFragmentManager().findFragmentById(R.id.feed_container);
        if (feedFragment instanceof MainTabsFragment.OnPageSelectedListener) {
            ((MainTabsFragment.OnPageSelectedListener) feedFragment).onPageSelected();
        }
    }

    @Override
    public final void onPageUnselected() {
        if (UtilsCommon.isDead(this)) return;

        // Logs login-shown only if a login screen was put up and there is still no token. Clearing
        // awaitingLogin makes it fire once per showing, and trackLoginSkip marks a skip report as
        // pending.
        if (awaitingLogin && !UserToken.hasToken(getContext())) {
            AnalyticsEvent.logCompositionLoginShown(getContext(), CompositionLoginActivity.From.ProfileTab, AnalyticsEvent.LoginScreenOwner.PhotoLab);
            trackLoginSkip = true;
            awaitingLogin = false;
        }
    }

    public final void trackLoginReturn() {
        if (UtilsCommon.isDead(this)) return;

        // If there is still no token, logs a skip with the change-tab return method. It then
        // resets trackLoginSkip and re-arms awaitingLogin, so leaving the page again logs
        // login-shown anew.
        if (!UserToken.hasToken(getContext())) {
            trackLoginSkip = false;
            awaitingLogin = true;
            AnalyticsEvent.logCompositionLoginSkip(getContext(), CompositionLoginActivity.From.ProfileTab, AnalyticsEvent.MethodOfReturn.ChangeTab, AnalyticsEvent.LoginScreenOwner.PhotoLab);
        }
    }

    public final String getCurrentFeedType() {
        final Fragment feedFragment = getChildFragmentManager().findFragmentById(R.id.feed_container);
        if (feedFragment instanceof ProfileTabsFragment) {
            ProfileTabsFragment tabsFragment = (ProfileTabsFragment) feedFragment;
            if (tabsFragment.viewPager != null) {
                // Position 0 gives ME, 1 gives COLLECTION, and any other value, for example 2,
                // gives "recently_used".
                return tabsFragment.mLastTabPosition == 0 ? FeedFragment.FeedType.ME.toString()
                        : tabsFragment.mLastTabPosition == 1 ? FeedFragment.FeedType.COLLECTION.toString()
                        : "recently_used";
            }
        }
        // Null when the child is not the profile tabs fragment or its pager is not set, for
        // instance while logged out.
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // A pending skip is reported here only when no state was saved; otherwise the flag stays
        // in the bundle.
        if (trackLoginSkip && !stateSaved) {
            trackLoginReturn();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Re-checking on each start lets a login or logout made elsewhere swap the child.
        updateFeedContent();
    }

    public final void updateFeedContent() {
        if (UtilsCommon.isDead(this)) return;

        final FragmentManager fm = getChildFragmentManager();
        final Fragment feedFragment = fm.findFragmentById(R.id.feed_container);

        if (UserToken.hasToken(getContext())) {
            // Replaces only when the child is of another type, so repeated calls keep an existing
            // feed and its tab state.
            if (!(feedFragment instanceof ProfileTabsFragment)) {
                // Passes the tab_id argument on to the tabs fragment, so getArguments() must not
                // be null here.
                int currentTabId = getArguments().getInt("tab_id");
                Fragment newFrag = new ProfileTabsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("tab_id", currentTabId);
                newFrag.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_container, newFrag, ProfileTabsFragment.TAG);
                // Allowing state loss lets the swap run even after state was saved, as it can when
                // triggered from an event.
                ft.commitAllowingStateLoss();
            }
        } else {
            if (Settings.isShowHistoryInProfile(requireContext())) {
                if (!(feedFragment instanceof LoginTabsFragment)) {
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment newFrag = new LoginTabsFragment();
                    newFrag.setArguments(new Bundle());
                    ft.replace(R.id.feed_container, newFrag, LoginTabsFragment.TAG);
                    ft.commitAllowingStateLoss();
                }
            } else {
                if (!(feedFragment instanceof CompositionLoginFragment)) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.feed_container, CompositionLoginFragment.newInstance(CompositionLoginActivity.From.ProfileTab, -1L, false, false), CompositionLoginFragment.TAG);
                    ft.commitAllowingStateLoss();
                }
            }

            // Set on both logged-out branches, even when the right child was already in place.
            awaitingLogin = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressWarnings("unused")
    public void handle(ProfileChangedEvent event) {
        // Runs before the liveness check because updateFeedContent makes its own check.
        updateFeedContent();

        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Refreshes the parent's current page only when this fragment sits inside
        // MainTabsFragment.
        if (getParentFragment() instanceof MainTabsFragment) {
            MainTabsFragment mainTabsFragment = (MainTabsFragment) getParentFragment();
            mainTabsFragment.updatePageState(mainTabsFragment.currentPage);
        }
    }
}
