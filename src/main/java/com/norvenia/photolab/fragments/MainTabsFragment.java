package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's pages: one page per main tab, the tab's own fragment in each. The host
 * activity chooses the page (bottom navigation); the selected page is told so through
 * OnPageSelectedListener, and the one it replaces is told it is no longer selected.
 */
public class MainTabsFragment extends Fragment {

    public static final String TAG = "MainPage";

    /**
     * Position of the selected page, -1 before any page was selected.
     */
    public int currentPage = -1;

    public final ArrayList<Tab> tabs = new ArrayList<>();
    public ViewPager viewPager;
    public TabsAdapter adapter;
    /**
     * The page last told it is selected; it gets onPageUnselected when another page is selected.
     */
    public OnPageSelectedListener selectedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(inflater.getContext());
        pager.setId(R.id.view_pager);
        return pager;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view;
        adapter = new TabsAdapter(this);
        // Every page stays alive, so switching pages keeps their state and loaded content.
        viewPager.setOffscreenPageLimit(Math.max(1, tabs.size()));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageState(position);
            }
        });
        if (currentPage >= 0 && currentPage < tabs.size()) {
            viewPager.setCurrentItem(currentPage, false);
            viewPager.post(() -> updatePageState(currentPage));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager = null;
        adapter = null;
        selectedListener = null;
    }

    /**
     * Replaces the tabs. An unchanged list (same tabs in the same order) keeps the pages as they
     * are; the host shows the current tab again, with its new title and theme.
     */
    public void setTabs(List<Tab> newTabs) {
        boolean same = newTabs.size() == tabs.size();
        for (int i = 0; same && i < newTabs.size(); i++) {
            same = newTabs.get(i).longId == tabs.get(i).longId;
        }
        tabs.clear();
        tabs.addAll(newTabs);
        if (same) {
            if (currentPage >= 0 && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setCurrentTab(tabs.get(currentPage));
            }
            return;
        }
        if (currentPage >= tabs.size()) {
            currentPage = -1;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            viewPager.setOffscreenPageLimit(Math.max(1, tabs.size()));
        }
    }

    public int indexOfTab(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id == tabId) return i;
        }
        return -1;
    }

    /**
     * Shows the page at position. The user choosing the page already shown tells it it was
     * reselected; the same choice made by code changes nothing.
     */
    public void setCurrentPage(int position, boolean byUser) {
        if (position < 0 || position >= tabs.size()) return;
        if (position == currentPage && viewPager != null && viewPager.getCurrentItem() == position) {
            PageFragmentInfo info = getCurrentPageInfo();
            if (byUser) {
                if (info != null && info.fragment instanceof OnPageSelectedListener) {
                    ((OnPageSelectedListener) info.fragment).onPageReselected();
                }
            } else if (info == null || info.fragment == null || info.fragment != selectedListener) {
                // The list changed under this position: its new page has not been selected yet.
                updatePageState(position);
            }
            return;
        }
        currentPage = position;
        if (viewPager == null) return;
        if (viewPager.getCurrentItem() != position) {
            // The page change listener calls updatePageState.
            viewPager.setCurrentItem(position, false);
        } else {
            updatePageState(position);
        }
    }

    /**
     * Makes position the selected page: the page is told it is selected, the previous one that
     * it is not, and the host learns the tab now shown. Calling it again for the same page makes
     * the page and the host re-evaluate it.
     */
    public void updatePageState(int position) {
        updatePageState(position, true);
    }

    /**
     * A page not built yet (the pager builds pages on layout) is looked up once more after the
     * next layout pass.
     */
    public void updatePageState(int position, boolean retry) {
        if (UtilsCommon.isDead(this) || position < 0 || position >= tabs.size()) return;
        currentPage = position;
        Fragment fragment = viewPager == null ? null
                : Utils.findSwitcherFragment(getChildFragmentManager(), viewPager, adapter.getItemId(position));
        if (fragment == null && retry && viewPager != null) {
            viewPager.post(() -> {
                if (currentPage == position) updatePageState(position, false);
            });
        }
        OnPageSelectedListener listener = fragment instanceof OnPageSelectedListener ? (OnPageSelectedListener) fragment : null;
        if (selectedListener != null && selectedListener != listener) {
            selectedListener.onPageUnselected();
        }
        selectedListener = listener;
        if (listener != null) {
            listener.onPageSelected();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setCurrentTab(tabs.get(position));
        }
    }

    @Nullable
    public PageFragmentInfo getCurrentPageInfo() {
        if (viewPager == null || adapter == null || currentPage < 0 || currentPage >= tabs.size()) {
            return null;
        }
        Fragment fragment = Utils.findSwitcherFragment(getChildFragmentManager(), viewPager, adapter.getItemId(currentPage));
        return new PageFragmentInfo(currentPage, tabs.get(currentPage), fragment);
    }

    /**
     * A page of a tab host. Every callback is optional; a reselected page scrolls to its top.
     */
    public interface OnPageSelectedListener {

        default void onPageSelected() {
        }

        default void onPageReselected() {
            scrollToTop();
        }

        default void onPageUnselected() {
        }

        default void scrollToTop() {
        }
    }

    /**
     * A page that passes its own selection on to listeners it holds.
     */
    public interface OnPageSelectedOwner {
    }

    public static final class PageFragmentInfo {
        public final int position;
        public final Tab tab;
        @Nullable
        public final Fragment fragment;

        public PageFragmentInfo(int position, Tab tab, @Nullable Fragment fragment) {
            this.position = position;
            this.tab = tab;
            this.fragment = fragment;
        }
    }

    /**
     * Pages are keyed by the tab's longId, so a page keeps its fragment while the tab list
     * changes around it.
     */
    public static final class TabsAdapter extends FragmentPagerAdapter {
        public final MainTabsFragment owner;
        @Nullable
        public Fragment primary;

        public TabsAdapter(MainTabsFragment owner) {
            super(owner.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.owner = owner;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return owner.tabs.get(position).getTabFragment(owner.requireContext());
        }

        @Override
        public long getItemId(int position) {
            return owner.tabs.get(position).longId;
        }

        @Override
        public int getCount() {
            return owner.tabs.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are looked up again after every change of the list.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            primary = (Fragment) object;
        }

        /**
         * Only the shown page is laid out: a page sets the host's title from its own layout (Similar's
         * app bar), so a page kept alive beside it must not.
         */
        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
            for (int i = 0; i < container.getChildCount(); i++) {
                View page = container.getChildAt(i);
                page.setVisibility(primary != null && page == primary.getView() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
