/*
 * Applies the recent-summary result that onLoadFinished posts. It fades the recent page when there
 * are no recent photos, and rebuilds the tabs when their count no longer fits the adapter. It
 * picks the page to show, moves the pager there on first creation or off a recent page that has
 * just faded, and schedules a tab reselect. firstCreate ends false after every run, so the
 * start-page jump and its analytics happen once.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.adapters.PhotoChooserPageAdapter;
import com.norvenia.photolab.loaders.RecentSummaryLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

class PhotoChooserRecentSummaryRunnable implements Runnable {

    public final PhotoChooserPagerFragment fragment;
    public final RecentSummaryLoader.Data summaryData;

    public PhotoChooserRecentSummaryRunnable(PhotoChooserPagerFragment fragment, RecentSummaryLoader.Data summaryData) {
        this.fragment = fragment;
        this.summaryData = summaryData;
    }

    @Override
    public void run() {
        PhotoChooserPagerFragment fragment = this.fragment;
        if (UtilsCommon.isDead(fragment)) return;

        // A null hasRecent counts as having no recent photos, and a null onNetwork counts as
        // false.
        boolean recentFaded = !(this.summaryData.hasRecent != null && this.summaryData.hasRecent);
        boolean summaryOnNetwork = this.summaryData.onNetwork != null && this.summaryData.onNetwork;

        if (UtilsCommon.isDead(fragment)) return;
        PhotoChooserPageAdapter adapter = fragment.pageAdapter;
        // The adapter is rebuilt only when the faded state changes, and recentDirty is true only
        // around the notify call.
        if (adapter.recentFaded != recentFaded) {
            adapter.recentFaded = recentFaded;
            adapter.recentDirty = true;
            adapter.notifyDataSetChanged();
            adapter.recentDirty = false;
        }

        if (fragment.tabIndicatorColor != null) {
            fragment.tabLayout.setSelectedTabIndicatorColor(fragment.tabIndicatorColor);
        }

        int count = fragment.pageAdapter.getCount();
        // Example: with 4 pages and the recent page faded, 3 tabs are expected, so any other tab
        // count triggers a rebuild.
        int tabCount = recentFaded ? (count - 1) : count;

        if (fragment.tabLayout.getTabCount() != tabCount) {
            fragment.refreshTabs();
            fragment.tabWithArrow.initTabs();
        }

        int target;

        boolean shouldForceTabs = fragment.shouldShowWebTab();
        TemplateModel template = fragment.mTemplate;
        // The checks are tried in order. A forced web tab gives page 2, and a face-detection
        // template with id 900000003 gives 1. A faded recent page gives 1 for face detection and 0
        // otherwise. Face detection with no network summary gives 1, and anything else gives 3
        // with the web tab enabled, or 2 without it.
        if (shouldForceTabs) {
            target = 2;
        } else if (template != null && template.faceDetection && template.id == 900000003L) {
            target = 1;
        } else if (recentFaded) {
            target = template != null && template.faceDetection ? 1 : 0;
        } else if (template != null && template.faceDetection && !summaryOnNetwork) {
            target = 1;
        } else {
            target = fragment.mWebEnable ? 3 : 2;
        }

        if (fragment.firstCreate && fragment.viewPager.getCurrentItem() != target) {
            fragment.viewPager.setCurrentItem(target, false);
        } else if (recentFaded && fragment.viewPager.getCurrentItem() == fragment.pageAdapter.getRecentPosition()) {
            fragment.viewPager.setCurrentItem(target, false);
        }

        // The reselect runs 100 ms later, after the pager has settled on its page.
        fragment.viewPager.postDelayed(new PhotoChooserTabReselectRunnable(fragment), 100);

        if (fragment.firstCreate) {
            AnalyticsEvent.logPhotoChooserTabSelected(fragment.requireContext(), fragment.pageAdapter.getPageName(target));
        }

        fragment.firstCreate = false;
    }
}
