package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

/**
 * setRotation normalizes the animated angle, so 360 is stored as 0.
 */
class StickerDrawable$5 implements ValueAnimator.AnimatorUpdateListener {
    public final StickerDrawable s;

    public StickerDrawable$5(StickerDrawable s) {
        this.s = s;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float a = (Float) animation.getAnimatedValue();
        s.setRotation(a);
    }
}
