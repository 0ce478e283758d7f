package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Timed hint re-placement in case layout settles late.
 */
class ShareFragment$12 implements Runnable {
    public int tryCount;

    public final ShareFragment fragment;
    public final View shareList;
    public final ShareTutorialLayout shareTutorialLayout;

    public ShareFragment$12(ShareFragment shareFragment, View view, ShareTutorialLayout shareTutorialLayout) {
        this.fragment = shareFragment;
        this.shareList = view;
        this.shareTutorialLayout = shareTutorialLayout;
        // Starting at 3 gives further runs after 111 ms (1000/9), 250 ms (1000/4) and 1000 ms
        // (1000/1). The last of these updates without reposting.
        this.tryCount = 3;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (UtilsCommon.isFragmentDead(this.fragment)) {
            return;
        }
        this.fragment.updateTutorialLayout(this.shareList, this.shareTutorialLayout);
        if (this.tryCount > 0) {
            this.shareList.postDelayed(this, 1000 / (this.tryCount * this.tryCount));
            this.tryCount--;
        }
    }
}
