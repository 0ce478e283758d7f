/*
 * Waits for a transition to end or be cancelled, then calls the activity's resetLazyInit if both
 * its app bar layout and its lazy-init runnable are set. It then detaches itself so it reacts only
 * once. Start, pause and resume events are ignored.
 */
package com.norvenia.photolab.activities;

import android.transition.Transition;

class LazyInitTransitionListener implements Transition.TransitionListener {
    public final NewPhotoChooserActivity activity;

    public LazyInitTransitionListener(NewPhotoChooserActivity newPhotoChooserActivity) {
        this.activity = newPhotoChooserActivity;
    }

    @Override
    public final void onTransitionCancel(Transition transition) {
        if (this.activity.appBarLayout != null && this.activity.lazyInitRunnable != null) {
            this.activity.resetLazyInit();
        }
        // Removal happens even when the reset was skipped, so a cancelled transition never leaves
        // this listener attached.
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        if (this.activity.appBarLayout != null && this.activity.lazyInitRunnable != null) {
            this.activity.resetLazyInit();
        }
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionPause(Transition transition) {
    }

    @Override
    public final void onTransitionResume(Transition transition) {
    }

    @Override
    public final void onTransitionStart(Transition transition) {
    }
}
