package com.norvenia.photolab.fragments;

import android.animation.ValueAnimator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;

/**
 * Applies the animated scale and fade to the watermark.
 */
class ShareFragment$13
        implements ValueAnimator.AnimatorUpdateListener {

    public final WatermarkStickerDrawable wmDrawable;

    public ShareFragment$13(WatermarkStickerDrawable watermarkStickerDrawable) {
        this.wmDrawable = watermarkStickerDrawable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float scale = (Float) animation.getAnimatedValue("scale");
        this.wmDrawable.scale = scale;
        this.wmDrawable.fitToAspect(false);
        // AnticipateOvershootInterpolator overshoots, so alpha can leave 0 to 255 and must be
        // clamped. Scale briefly passes 2 and dips below 1.
        int alpha = (int) (255 * ((Float) animation.getAnimatedValue("alpha")));
        int clampedAlpha = 0;
        if (alpha >= 0) {
            clampedAlpha = alpha <= 255 ? alpha : 255;
        }
        this.wmDrawable.setAlpha(clampedAlpha);
    }
}
