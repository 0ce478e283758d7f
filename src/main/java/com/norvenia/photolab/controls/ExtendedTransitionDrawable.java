/*
 * A two-layer cross-fade that records when its forward transition started and how long it runs. A
 * reverse request that arrives while that transition is still running is deferred until it ends
 * rather than cutting it short. The deferral is a main-thread Handler post that calls
 * reverseTransition again. startTransition records the timing, and reverseTransition does nothing
 * until a transition has been started.
 */
package com.norvenia.photolab.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norvenia.photolab.fragments.PostprocessingViewFragment;

public class ExtendedTransitionDrawable extends TransitionDrawable {
    public final int endLevel;
    public final Handler handler;
    public final ReverseTransitionRunnable reverseRunnable;
    public long transitionStartTime;
    public int transitionDuration;

    public ExtendedTransitionDrawable(Drawable startDrawable, PostprocessingViewFragment.MainDrawable endDrawable, int endLevel) {
        super(new Drawable[]{startDrawable, endDrawable});
        this.endLevel = endLevel;
        this.handler = new Handler(Looper.getMainLooper());
        this.reverseRunnable = new ReverseTransitionRunnable(endLevel);
    }

    @Override
    public final void resetTransition() {
        super.resetTransition();
        this.transitionStartTime = 0;
        this.transitionDuration = 0;
    }

    @Override
    public final void reverseTransition(final int duration) {
        Handler handler;

        // No recorded start means the drawable was never started, was reset, or was already
        // reversed, because the completed branch clears the start time.
        if (this.transitionStartTime <= 0) {
            return;
        }

        final long timeSinceTransitionStart = SystemClock.uptimeMillis() - this.transitionStartTime;
        // Example: a transition started at 1000 ms for 300 ms; a request at 1400 ms reverses at
        // once, while one at 1100 ms is retried after 201 ms.
        if (timeSinceTransitionStart > this.transitionDuration) {
            // transition was completed
            this.transitionStartTime = 0;
            this.transitionDuration = duration;
            super.reverseTransition(duration);
            return;
        }

        // retry right after the running transition ends
        final long delay = this.transitionDuration - timeSinceTransitionStart + 1;

        final ReverseTransitionRunnable r;
        // The duration is compared with endLevel, and the preallocated runnable, which holds
        // endLevel, is reused when they match.
        if (duration == this.endLevel) {
            // reuse the preallocated runnable
            r = this.reverseRunnable;
        } else {
            r = new ReverseTransitionRunnable(duration);
        }

        handler = this.handler;
        handler.postDelayed(r, delay);
    }

    @Override
    public final void startTransition(final int duration) {
        super.startTransition(duration);
        this.transitionStartTime = SystemClock.uptimeMillis();
        this.transitionDuration = duration;
    }

    public class ReverseTransitionRunnable implements Runnable {
        public final int level;

        public ReverseTransitionRunnable(int level) {
            this.level = level;
        }

        @Override
        public final void run() {
            reverseTransition(level);
        }
    }
}
