package com.norvenia.photolab.fragments;

import android.animation.Animator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Cancel-only listener.
 */
class ShareFragment$14 extends SimpleAnimatorListener {

    public final WatermarkStickerDrawable wmDrawable;

    public ShareFragment$14(WatermarkStickerDrawable watermarkStickerDrawable) {
        this.wmDrawable = watermarkStickerDrawable;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.wmDrawable.scale = 1.0f;
        this.wmDrawable.fitToAspect(false);
        this.wmDrawable.setAlpha(255);
    }
}
