package com.norvenia.photolab.fragments;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * One-shot: it may be attached to both the picker and its adapter, and only the first run posts
 * the show, 500 ms later.
 */
class PhotoChooserAlbumReopenRunnable implements Runnable {

    public final PhotoChooserPagerFragment fragment;

    public boolean pending;

    public PhotoChooserAlbumReopenRunnable(PhotoChooserPagerFragment fragment) {
        this.fragment = fragment;

        this.pending = true;
    }

    @Override
    public void run() {
        if (!this.pending) return;
        this.pending = false;
        this.fragment.tabLayout.postDelayed(new DelayedShow(this), 500);
    }

    /**
     * Shows the album picker after the delay set by its owner, checking again that the fragment is
     * still alive.
     */
    static final class DelayedShow implements Runnable {

        public final PhotoChooserAlbumReopenRunnable owner;

        public DelayedShow(PhotoChooserAlbumReopenRunnable owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            PhotoChooserPagerFragment fragment = this.owner.fragment;
            if (UtilsCommon.isDead(fragment)) return;
            PhotoChooserPagerFragment.showAlbumPicker(this.owner.fragment);
        }
    }
}
