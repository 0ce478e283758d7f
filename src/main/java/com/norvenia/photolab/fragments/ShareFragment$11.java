package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Re-places the hints on every layout pass while the popup is open.
 */
class ShareFragment$11 implements
        ViewTreeObserver.OnGlobalLayoutListener {
    public final ShareFragment fragment;
    public final View shareList;
    public final ShareTutorialLayout shareTutorialLayout;

    public ShareFragment$11(ShareFragment shareFragment, View view, ShareTutorialLayout shareTutorialLayout) {
        this.fragment = shareFragment;
        this.shareList = view;
        this.shareTutorialLayout = shareTutorialLayout;
    }

    @Override
    public void onGlobalLayout() {
        if (UtilsCommon.isFragmentDead(this.fragment)) {
            return;
        }
        this.fragment.updateTutorialLayout(this.shareList, this.shareTutorialLayout);
        // The listener stays registered while the popup exists. The first layout after dismissal
        // removes it.
        if (this.fragment.tutorialPopup != null) {
            return;
        }
        try {
            ViewTreeObserver viewTreeObserver = this.shareList.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
