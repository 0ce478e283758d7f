package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

/**
 * setRotation normalizes the animated angle, so 360 is stored as 0.
 */
class StickerSnapRotationListener implements ValueAnimator.AnimatorUpdateListener {
    public final StickerDrawable s;

    public StickerSnapRotationListener(StickerDrawable s) {
        this.s = s;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float a = (Float) animation.getAnimatedValue();
        s.setRotation(a);
    }
}
