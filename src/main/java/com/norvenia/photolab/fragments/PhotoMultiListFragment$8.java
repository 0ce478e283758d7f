package com.norvenia.photolab.fragments;

import android.view.animation.Interpolator;

/**
 * Reverses progress: input 0 gives 1, and 0.25 gives 0.75.
 */
class PhotoMultiListFragment$8 implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return 1.0f - input;
    }
}
