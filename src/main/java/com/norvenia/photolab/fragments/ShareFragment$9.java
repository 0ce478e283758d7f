package com.norvenia.photolab.fragments;

/**
 * Deferred retry after a zoom reset.
 */
class ShareFragment$9 implements Runnable {

    public final ShareFragment fragment;

    public ShareFragment$9(ShareFragment shareFragment) {
        this.fragment = shareFragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs every check again, including the zoom check.
        ShareFragment.showShareTutorial(this.fragment);
    }
}
