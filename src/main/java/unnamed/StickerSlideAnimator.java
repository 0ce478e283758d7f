package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.View;

import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Drives the neuro layout hand tutorial: each animated value is the clip offset of the sliding
 * sticker, in units of the image width, and the hand follows it on screen. Only horizontal
 * layouts (angle 0 or 180) run this tutorial.
 */
public final class StickerSlideAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final NeuroPortraitLayoutViewFragment fragment;
    public final View handView;
    public final StickerDrawable sticker;

    public final float[] points = new float[4];

    public StickerSlideAnimator(NeuroPortraitLayoutViewFragment fragment, View handView, StickerDrawable sticker) {
        this.fragment = fragment;
        this.handView = handView;
        this.sticker = sticker;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        if (UtilsCommon.isDead(fragment)) {
            animation.cancel();
            return;
        }
        float offset = (Float) animation.getAnimatedValue();
        ((MutableClipImageStickerDrawable) sticker).clipTranslateX = offset;

        // The image's unit width on screen turns the clip offset into pixels for the hand.
        float[] points = this.points;
        points[0] = 0f;
        points[1] = 0f;
        points[2] = 1f;
        points[3] = 0f;
        Matrix matrix = fragment.collageView.getDisplayMatrix(false);
        matrix.mapPoints(points);
        handView.setTranslationX(offset * (points[2] - points[0]));
        fragment.collageView.invalidate();
    }
}
