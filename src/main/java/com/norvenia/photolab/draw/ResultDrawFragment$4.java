package com.norvenia.photolab.draw;

import android.os.SystemClock;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The playback controller started by ResultDrawFragment.startPlayback: reveals the strokes by the
 * milliseconds elapsed since startTime, ticking no more often than every 16 ms. When the whole
 * drawing is shown it either replays after a pause (the tutorial, through RedrawRunnable kind 0)
 * or ends with the play icon restored.
 */
final class ResultDrawFragment$4 implements Runnable {

    public final ResultDrawFragment fragment;
    private final long startTime;
    private final int duration;

    ResultDrawFragment$4(ResultDrawFragment fragment, long startTime, int duration) {
        this.fragment = fragment;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }

        long uptimeMillis = SystemClock.uptimeMillis();
        long elapsedTime = uptimeMillis - startTime;

        if (elapsedTime < duration) {
            fragment.mCurrentPainter.visibleLimit = (int) elapsedTime;
            int overflow = Math.max(16, fragment.mCurrentPainter.getOverflow());
            fragment.collageView.postDelayed(this, overflow);

        } else if (fragment.mCurrentPainter.showDefault) {
            fragment.playbackRunnable = new RedrawRunnable(this, 0);
            fragment.collageView.postDelayed(fragment.playbackRunnable, 500/*A pause before replay*/);

        } else {
            // Normal playback ends with the whole drawing shown and the play icon
            // restored.
            fragment.mCurrentPainter.visibleLimit = null;
            fragment.playbackRunnable = null;
            fragment.playButton.setImageResource(R.drawable.ic_play);
        }

        fragment.collageView.invalidate();
    }
}
