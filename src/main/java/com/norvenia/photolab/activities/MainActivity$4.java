package com.norvenia.photolab.activities;

import com.google.android.material.appbar.AppBarLayout;

class MainActivity$4 implements AppBarLayout.OnOffsetChangedListener {
    public final MainActivity activity;
    /**
     * Starts at Integer.MIN_VALUE so the first reported offset always differs from it and is
     * recorded.
     */
    public int lastOffset;

    public MainActivity$4(MainActivity activity) {
        this.activity = activity;
        this.lastOffset = Integer.MIN_VALUE;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        if (i == this.lastOffset) {
            return;
        }
        this.lastOffset = i;
        // Only an offset of exactly 0 counts as expanded; any partial collapse is stored as
        // collapsed.
        activity.mIsToolbarExpanded = i == 0;
    }
}
