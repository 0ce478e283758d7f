/*
 * Shows the signed-in user's feeds as tabs, backed by a FragmentPagerAdapter whose page count is
 * fixed when the view is created. Fields marked @State, such as the selected tab, the feed mode
 * and a pending tab report, are kept across recreation. The page listener stores the selected tab
 * and reports it through trackTabRunnable one second later. A newer selection replaces an older
 * one, so it is reported instead. Reselecting the combos tab opens showFeedModeMenu. The choice
 * goes through setFeedMode to the combos page, if that page exists, and otherwise to the page
 * getItem creates later.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evernote.android.state.State;
import com.google.android.material.tabs.TabLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The signed-in user's profile feeds as tabs: the user's own combos, the saved collection and,
 * when the config asks for it, the recently used effects. Tapping the selected combos tab again
 * offers all combos or only originals. A Facebook-signed account gets a strip that offers to move
 * the account to another sign-in.
 */
public class ProfileTabsFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("ProfileTabsFragment");

    /**
     * The combos tab comes first and the collection second. Any third position is the recently
     * used page.
     */
    public static final int POSITION_ME = 0;
    public static final int POSITION_COLLECTION = 1;

    /**
     * This mode is given to the combos page whenever getItem creates it, so the choice survives
     * recreation.
     */
    @State
    public FeedFragment.FeedMode mFeedMode = FeedFragment.FeedMode.ALL;
    /**
     * Whether tapping the selected combos tab offers the mode menu.
     */
    @State
    public boolean mFeedModeEnabled = true;
    /**
     * This is the last selected page, written on each page change and restored when the view is
     * built.
     */
    @State
    public int mLastTabPosition;
    /**
     * A selected tab whose selection is still to be reported; it is reported once it has stayed
     * selected for a second.
     */
    @State
    public Integer mTrackTabPosition;

    public ViewPager viewPager;
    public PagesAdapter adapter;
    public PopupMenu popupMenu;

    /**
     * It reads and clears the pending position, so each selection is reported at most once.
     */
    public final Runnable trackTabRunnable = new Runnable() {
        @Override
        public void run() {
            Integer position = mTrackTabPosition;
            mTrackTabPosition = null;
            // The recently used page reports with a null feed type, since getFeedType returns null
            // for it.
            if (position == null || UtilsCommon.isDead(ProfileTabsFragment.this) || adapter == null) {
                return;
            }
            AnalyticsUtils.trackFeedTabSelected(ProfileTabsFragment.this, requireContext(), adapter.getFeedType(position));
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();

        viewPager = view.findViewById(R.id.view_pager);
        // The setting is read only once per view, so the page count stays fixed until the view is
        // rebuilt.
        adapter = new PagesAdapter(context, getChildFragmentManager(), Settings.isShowHistoryInProfile(context));
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Page 0 is already the default. A saved page that is now out of range stays unapplied:
        // for example, 2 with the recently used page turned off fails 2 < 2.
        if (mLastTabPosition > 0 && mLastTabPosition < adapter.getCount()) {
            viewPager.setCurrentItem(mLastTabPosition, false);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (UtilsCommon.isDead(ProfileTabsFragment.this)) {
                    return;
                }
                mLastTabPosition = position;
                mTrackTabPosition = position;
                // The earlier post is removed first. Swiping 0, 1, 2 within a second therefore
                // reports only 2.
                viewPager.removeCallbacks(trackTabRunnable);
                viewPager.postDelayed(trackTabRunnable, 1000L);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Only a reselection of the combos tab opens the menu, and only while the mode
                // menu is enabled.
                if (!UtilsCommon.isDead(ProfileTabsFragment.this) && mFeedModeEnabled
                        && tab.getPosition() == POSITION_ME) {
                    showFeedModeMenu(tab.view);
                }
            }
        });

        // The migration offer is for accounts signed in through Facebook only.
        View migrateView = view.findViewById(R.id.gopro_feed_button);
        // The strip is offered only to accounts signed in through that provider and whose profile
        // passes isValidVersion.
        if (SocialProvider.Facebook.equals(UserToken.getSocialProvider(context)) && Profile.isValidVersion(context)) {
            final View strip = migrateView;
            ((TextView) strip.findViewById(R.id.gopro_feed_text)).setText(R.string.profile_fb_migrate);
            strip.setVisibility(View.VISIBLE);
            strip.setOnClickListener(new DispatchingClickListener(this, 11));
            strip.findViewById(R.id.gopro_feed_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the strip hides it only for this view; the check runs again the next
                    // time the view is created.
                    strip.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the pending report keeps the runnable from running after the view is gone.
        if (viewPager != null) {
            viewPager.removeCallbacks(trackTabRunnable);
        }
        // A menu left open would stay anchored to a view that no longer exists.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Offers all combos or only originals for the combos tab. The choice reloads that feed.
     */
    public void showFeedModeMenu(View anchor) {
        // While a menu is held, a second reselection opens nothing.
        if (popupMenu != null) {
            return;
        }
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        Menu items = menu.getMenu();
        // The item ids are the mode ordinals, which FeedMode.create turns back into a mode. ALL is
        // checked for any mode other than EXCLUSIVE.
        items.add(Menu.NONE, FeedFragment.FeedMode.ALL.ordinal(), 0, R.string.profile_all_combos)
                .setCheckable(true).setChecked(mFeedMode != FeedFragment.FeedMode.EXCLUSIVE);
        items.add(Menu.NONE, FeedFragment.FeedMode.EXCLUSIVE.ordinal(), 1, R.string.profile_original_combos)
                .setCheckable(true).setChecked(mFeedMode == FeedFragment.FeedMode.EXCLUSIVE);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (UtilsCommon.isDead(ProfileTabsFragment.this)) {
                    return false;
                }
                setFeedMode(FeedFragment.FeedMode.create(item.getItemId()));
                return true;
            }
        });
        menu.setOnDismissListener(new FragmentListener(new ProfileTabsMenuDismissHolder(this), 1));
        popupMenu = menu;
        menu.show();
    }

    public void setFeedMode(FeedFragment.FeedMode feedMode) {
        // A null mode, or the one already set, changes nothing and reloads nothing.
        if (feedMode == null || feedMode == mFeedMode) {
            return;
        }
        mFeedMode = feedMode;
        // Only a page already created is told. Otherwise getItem later passes mFeedMode to the new
        // page.
        Fragment page = findPage(POSITION_ME);
        if (page instanceof FeedFragment) {
            ((FeedFragment) page).setFeedMode(feedMode);
        }
    }

    /**
     * The pager keeps its pages in the child manager under the pager id and the page id.
     */
    public Fragment findPage(int position) {
        if (viewPager == null) {
            return null;
        }
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
    }

    public class PagesAdapter extends FragmentPagerAdapter {
        public final Context context;
        public final boolean withHistory;

        public PagesAdapter(Context context, FragmentManager manager, boolean withHistory) {
            // Only the page on screen is resumed; the other pages stop at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
            this.withHistory = withHistory;
        }

        @Override
        public int getCount() {
            // The count is three with the recently used page and two without it.
            return withHistory ? 3 : 2;
        }

        /**
         * The feed of a position; the recently used page has none.
         */
        public FeedFragment.FeedType getFeedType(int position) {
            return position == POSITION_ME ? FeedFragment.FeedType.ME
                    : position == POSITION_COLLECTION ? FeedFragment.FeedType.COLLECTION : null;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The manager calls this only for a page it doesn't hold yet. The collection page gets
            // no mode.
            switch (position) {
                case POSITION_ME:
                    return FeedFragment.newInstance(FeedFragment.FeedType.ME, mFeedMode);
                case POSITION_COLLECTION:
                    return FeedFragment.newInstance(FeedFragment.FeedType.COLLECTION, null);
                default: {
                    HistoryFragment fragment = new HistoryFragment();
                    // The recently used page gets an empty arguments bundle.
                    fragment.setArguments(new Bundle());
                    return fragment;
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position past the collection gets the recently used page's title.
            int title = position == POSITION_ME ? R.string.mixes_combos
                    : position == POSITION_COLLECTION ? R.string.profile_tab_collection : R.string.profile_tab_history;
            return context.getString(title);
        }
    }
}
