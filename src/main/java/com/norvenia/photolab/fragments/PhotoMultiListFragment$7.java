package com.norvenia.photolab.fragments;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * When its animation ends, starts fab_anim on nextFab, unless the fragment is dead by then.
 * nextFab must already be set.
 */
class PhotoMultiListFragment$7 implements Animation.AnimationListener {
    public final PhotoMultiListFragment fragment;

    public PhotoMultiListFragment$7(PhotoMultiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (UtilsCommon.isDead(fragment))
            return;

        fragment.nextFab.startAnimation(AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fab_anim));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
