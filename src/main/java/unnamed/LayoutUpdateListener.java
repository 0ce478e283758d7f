package unnamed;

import android.animation.ValueAnimator;

import com.norvenia.photolab.controls.tutorial.DrawCropTutorialLayout;

/**
 * Animator step of the draw-crop tutorial: the animated value is the radius of the overlay's hole,
 * shrinking from the whole screen onto the crop button.
 */
public final class LayoutUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final DrawCropTutorialLayout layout;
    public final int kind;

    public LayoutUpdateListener(DrawCropTutorialLayout layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        layout.centerEntry.radius = (Float) animation.getAnimatedValue();
        layout.invalidate();
    }
}
