package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.view.View;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Hides the view when its animation either ends or is cancelled, so an interrupted animation never
 * leaves it visible.
 */
class NeuroPortraitLayoutViewFragment$1 extends SimpleAnimatorListener {
    public final View val$view;

    public NeuroPortraitLayoutViewFragment$1(View view) {
        this.val$view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.val$view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.val$view.setVisibility(View.GONE);
    }
}
