package com.norvenia.stickers.utils;

import android.animation.Animator;

/** An animator listener that does nothing; subclasses override the callbacks they need. */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Reports the end of a run once, whether it ended or was cancelled. A cancelled animator is
     * also ended by the framework, so the cancel is remembered and reported with that end.
     * Subclasses override {@link #onEndOrCancel} or {@link #onEnd}; both get true for a cancel.
     */
    public static class EndOrCancelAnimatorListener extends SimpleAnimatorListener {

        private boolean canceled;

        @Override
        public void onAnimationStart(Animator animation) {
            canceled = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            canceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            boolean wasCanceled = canceled;
            canceled = false;
            onEndOrCancel(wasCanceled);
        }

        public void onEndOrCancel(boolean cancel) {
            onEnd(cancel);
        }

        public void onEnd(boolean canceled) {
        }
    }
}
