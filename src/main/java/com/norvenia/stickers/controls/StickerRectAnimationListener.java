package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Listener whose end and cancel both clear moveToListener and the clip. Cancel also returns the
 * rect to the values passed in.
 */
class StickerRectAnimationListener extends SimpleAnimatorListener {
    public final float SOURCE_LEFT;
    public final float SOURCE_TOP;
    public final float SOURCE_RIGHT;
    public final float SOURCE_BOTTOM;
    public final StickerDrawable s;

    public StickerRectAnimationListener(StickerDrawable s, float s1, float s2, float s3, float s4) {
        SOURCE_LEFT = s1;
        SOURCE_TOP = s2;
        SOURCE_RIGHT = s3;
        SOURCE_BOTTOM = s4;
        this.s = s;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        s.moveToListener = null;
        s.setClip(null);
        s.setRect(SOURCE_LEFT, SOURCE_TOP, SOURCE_RIGHT, SOURCE_BOTTOM);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        s.moveToListener = null;
        s.setClip(null);
    }
}
