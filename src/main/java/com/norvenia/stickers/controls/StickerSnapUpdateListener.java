/*
 * Animator update listener that applies the four animated rect edges and the angle from
 * createSnapAnimator to its sticker on each frame.
 */
package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

class StickerSnapUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final StickerDrawable s;

    public StickerSnapUpdateListener(StickerDrawable s) {
        this.s = s;
    }

    /**
     * setRect refits and marks the rect dirty before the rotation is set, so each frame sets both.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float l = (Float) animation.getAnimatedValue("l");
        float t = (Float) animation.getAnimatedValue("t");
        float r = (Float) animation.getAnimatedValue("r");
        float b = (Float) animation.getAnimatedValue("b");
        s.setRect(l, t, r, b);
        s.setRotation((Float) animation.getAnimatedValue("rotate"));
    }
}
