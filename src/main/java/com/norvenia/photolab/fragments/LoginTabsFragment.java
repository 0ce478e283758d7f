/*
 * Inflates fragment_feed_tabs, gives its view_pager a fixed two-page adapter and binds the tab row
 * to that pager, so the tab labels come from getPageTitle. Page 0 is a CompositionLoginFragment
 * opened from ProfileTab, and page 1 is a HistoryFragment.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The profile tab for a signed-out user when the config shows history in the profile: a login
 * page beside the recently used effects.
 */
public class LoginTabsFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("LoginTabsFragment");

    public ViewPager viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.view_pager);
        // The pages go into the child fragment manager, so they belong to this fragment and are
        // removed with it.
        viewPager.setAdapter(new PagesAdapter(requireContext(), getChildFragmentManager()));
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    public static class PagesAdapter extends FragmentPagerAdapter {
        public final Context context;

        public PagesAdapter(Context context, FragmentManager manager) {
            // With this behavior only the page on screen is resumed, while the other page stops at
            // started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count is fixed at 2. getItem and getPageTitle treat every position other than 0
            // as the history page.
            return 2;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CompositionLoginFragment.newInstance(CompositionLoginActivity.From.ProfileTab, -1L, false, false);
            }
            HistoryFragment fragment = new HistoryFragment();
            // The history page gets an empty but non-null arguments Bundle.
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(position == 0 ? R.string.mixes_login_text_header : R.string.profile_tab_history);
        }
    }
}
