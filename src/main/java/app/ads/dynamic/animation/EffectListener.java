package app.ads.dynamic.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;

/**
 * Plays an effect's animator again when it ends, until settings.repeatCount repeats have run. A
 * cancelled animator (AnimationGroup's reset) is not started again.
 */
class EffectListener implements Animator.AnimatorListener {
    public final AnimationEffect effect;
    public final ObjectAnimator animator;
    /** Repeats still to run. */
    public int remaining;
    public boolean cancelled;

    public EffectListener(AnimationEffect effect, ObjectAnimator animator) {
        this.effect = effect;
        this.animator = animator;
        remaining = effect.settings.repeatCount;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // cancel() also ends the animator; only a natural end counts toward the repeats
        if (cancelled || remaining <= 0) {
            return;
        }
        remaining--;
        animator.start();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
