package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Cancel leaves the rect at the values passed in. createSnapAnimator passes its target, so a
 * cancelled snap still lands there.
 */
class StickerSnapCancelListener extends SimpleAnimatorListener {
    public final StickerDrawable s;
    public final float SOURCE_LEFT;
    public final float SOURCE_TOP;
    public final float SOURCE_RIGHT;
    public final float SOURCE_BOTTOM;

    public StickerSnapCancelListener(StickerDrawable s, float l, float t, float r, float b) {
        this.s = s;
        this.SOURCE_LEFT = l;
        this.SOURCE_TOP = t;
        this.SOURCE_RIGHT = r;
        this.SOURCE_BOTTOM = b;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        s.setRect(SOURCE_LEFT, SOURCE_TOP, SOURCE_RIGHT, SOURCE_BOTTOM);
    }
}
