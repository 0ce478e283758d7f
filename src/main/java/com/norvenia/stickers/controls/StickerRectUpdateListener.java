package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

/**
 * Update listener for a rect animation that follows user drags. It installs itself as
 * moveToListener, replacing any existing one, and adds the offsets moveBy reports during the
 * animation to every frame.
 */
class StickerRectUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public float offsetX;
    public float offsetY;
    public final StickerDrawable s;

    public StickerRectUpdateListener(StickerDrawable s) {
        this.s = s;
        this.offsetX = 0f;
        this.offsetY = 0f;

        s.moveToListener = new StickerDrawable.MoveToListener() {
            @Override
            public void offset(float dx, float dy) {
                offsetX += dx;
                offsetY += dy;
            }
        };
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float l = (Float) animation.getAnimatedValue("l") + offsetX;
        float t = (Float) animation.getAnimatedValue("t") + offsetY;
        float r = (Float) animation.getAnimatedValue("r") + offsetX;
        float b = (Float) animation.getAnimatedValue("b") + offsetY;

        s.setRect(l, t, r, b);
    }
}
