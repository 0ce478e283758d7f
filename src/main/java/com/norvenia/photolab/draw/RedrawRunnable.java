package com.norvenia.photolab.draw;

/**
 * Kind 0 expects a ResultDrawFragment.PlaybackController and starts its playback. Any other kind
 * just runs the wrapped runnable. ShareDrawTransitionFragment passes 1.
 */
public final class RedrawRunnable implements Runnable {
    private final int kind;
    public final Runnable runnable;

    public RedrawRunnable(Runnable runnable, int kind) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        Runnable runnable = this.runnable;
        switch (this.kind) {
            case 0:
                ResultDrawFragment.PlaybackController playbackRunnable = (ResultDrawFragment.PlaybackController) runnable;
                playbackRunnable.fragment.startPlayback();
                return;
            default:
                runnable.run();
                return;
        }
    }
}
