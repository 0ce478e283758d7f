package app.ads.dynamic.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs when the reveal's alpha animator ends and settles the view's final offset or height.
 */
class RevealListener
        implements android.animation.Animator.AnimatorListener {

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        RevealEffect.ViewWrapper wrapper = effect.wrapper;
        RevealEffect revealeffect = wrapper.outer;
        // For "top", the children shift by targetHeight - viewHeight and the view by the opposite
        // amount, so the content's net offset is zero. Both values come from one layout height, so
        // unchanged they give 0.
        if ("top".equals(revealeffect.settings.revealDirection)) {
            if (revealeffect.view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) revealeffect.view).getChildCount(); c++)
                    ((ViewGroup) revealeffect.view).getChildAt(c).setTranslationY(targetHeight - revealeffect.viewHeight);

            }
            revealeffect.view.setTranslationY(revealeffect.viewHeight - targetHeight);
        } else {
            // All other directions restore the layout height captured when the animators were
            // built.
            View view = wrapper.view;
            android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
            layoutparams.height = targetHeight;
            view.setLayoutParams(layoutparams);
            view.requestLayout();
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator, boolean flag) {
    }

    @Override
    public final void onAnimationEnd(Animator animator, boolean flag) {
    }

    public RevealListener(RevealEffect effect1, int height) {
        effect = effect1;
        targetHeight = height;
    }

    public final RevealEffect effect;
    public final int targetHeight;
}
