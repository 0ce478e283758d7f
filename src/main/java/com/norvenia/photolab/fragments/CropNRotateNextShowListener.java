/*
 * An animation listener that holds a CropNRotateFragment. Only the end event does any work: it
 * starts fab_anim on the fragment's next button. Start and repeat events are ignored.
 */
package com.norvenia.photolab.fragments;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

class CropNRotateNextShowListener implements Animation.AnimationListener {

    public final CropNRotateFragment fragment;

    public CropNRotateNextShowListener(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * When the show animation ends, fab_anim starts on the next button, unless the fragment is
     * already finishing.
     */
    public void onAnimationEnd(Animation animation) {
        // This check matters because the animation can end after the fragment has begun closing,
        // and getContext then may no longer return a context to load fab_anim from.
        if (UtilsCommon.isFragmentFinishing(fragment))
            return;
        fragment.nextButton.startAnimation(AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fab_anim));
    }
}
