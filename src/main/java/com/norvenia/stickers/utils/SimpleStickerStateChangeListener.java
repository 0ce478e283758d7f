package com.norvenia.stickers.utils;

import android.view.MotionEvent;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;

/** Does nothing on every sticker state change; subclasses override the callbacks they need. */
public class SimpleStickerStateChangeListener implements StickersImageView.OnStickerStateChangeListener {

    @Override
    public void onStickerFocused(StickerDrawable sticker, boolean fromTap) {
    }

    @Override
    public void onEmptyAreaTapped() {
    }

    @Override
    public void onFocusCleared() {
    }

    @Override
    public void onStickerDoubleTapped() {
    }

    @Override
    public void onStickerUnfocused(StickerDrawable sticker, boolean isTapped) {
    }

    @Override
    public void onStickerTapped(StickerDrawable sticker) {
    }

    @Override
    public void onTouchEnded() {
    }

    @Override
    public void onSingleTap() {
    }

    @Override
    public void onStickerEditRequested(StickerDrawable sticker) {
    }

    @Override
    public void onDoubleTap(MotionEvent event) {
    }

    /**
     * Not called by the view: editors call it themselves when they change a sticker, as the text
     * panel does after a text edit (isTemp false).
     */
    public void onStickerChanged(StickerDrawable sticker, boolean isTemp) {
    }

    public void onStickerMoveStarted() {
    }

    public void onStickerMoveFinished() {
    }

    public void onTouchDown() {
    }
}
