package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.animation.Animation;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Completes hiding the next button: fabHiding is cleared and nextFab set GONE only when the
 * animation ends. Skipped if the fragment is dead.
 */
class PhotoMultiListFragment$9 implements Animation.AnimationListener {
    public final PhotoMultiListFragment fragment;

    public PhotoMultiListFragment$9(PhotoMultiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (UtilsCommon.isDead(fragment))
            return;

        fragment.fabHiding = false;
        fragment.nextFab.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
