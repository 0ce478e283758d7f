package com.norvenia.photolab.fragments;

/**
 * One-shot: it may be attached to both the picker and its adapter, and only the first run posts
 * the show, 500 ms later.
 */
class PhotoChooserPagerFragment$5 implements Runnable {

    public final PhotoChooserPagerFragment fragment;

    public boolean pending;

    public PhotoChooserPagerFragment$5(PhotoChooserPagerFragment this$0) {
        this.fragment = this$0;

        this.pending = true;
    }

    @Override
    public void run() {
        if (!this.pending) return;
        this.pending = false;
        this.fragment.tabLayout.postDelayed(new PhotoChooserPagerFragment$5$1(this), 500);
    }
}
