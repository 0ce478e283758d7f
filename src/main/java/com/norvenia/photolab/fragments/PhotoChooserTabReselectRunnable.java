/*
 * Selects the tab matching the pager's current page when that page is beyond 1, so the tab strip
 * highlights the page the summary runnable moved to. Pages 0 and 1 are left untouched, and nothing
 * happens once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.stickers.utils.UtilsCommon;

class PhotoChooserTabReselectRunnable implements Runnable {

    public final PhotoChooserPagerFragment fragment;

    public PhotoChooserTabReselectRunnable(PhotoChooserPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        PhotoChooserPagerFragment fragment = this.fragment;
        if (UtilsCommon.isDead(fragment)) return;
        int current = fragment.viewPager.getCurrentItem();
        if (current > 1) {
            TabLayout.Tab tab = fragment.tabLayout.getTabAt(current);
            if (tab != null) {
                tab.select();
            }
        }
    }
}
