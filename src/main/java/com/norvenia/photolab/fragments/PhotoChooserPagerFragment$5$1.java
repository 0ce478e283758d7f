package com.norvenia.photolab.fragments;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Shows the album picker after the delay set by its owner, checking again that the fragment is
 * still alive.
 */
class PhotoChooserPagerFragment$5$1 implements Runnable {

    public final PhotoChooserPagerFragment$5 owner;

    public PhotoChooserPagerFragment$5$1(PhotoChooserPagerFragment$5 this$1) {
        this.owner = this$1;
    }

    @Override
    public void run() {
        PhotoChooserPagerFragment fragment = this.owner.fragment;
        if (UtilsCommon.isDead(fragment)) return;
        PhotoChooserPagerFragment.showAlbumPicker(this.owner.fragment);
    }
}
