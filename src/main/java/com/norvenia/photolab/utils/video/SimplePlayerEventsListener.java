/*
 * Reduces playback events to calls of the abstract setPaused(boolean), which subclasses implement.
 * Buffering and stopping pass true, ready-to-play passes a value derived from the public paused
 * field, and the remaining callbacks are empty.
 */
package com.norvenia.photolab.utils.video;

import androidx.media3.exoplayer.ExoPlaybackException;

public abstract class SimplePlayerEventsListener implements PlayerEventsListener {
    /**
     * Always true, so onReadyToPlay's argument depends only on paused.
     */
    public final boolean autoResume = true;
    /**
     * FirstFrameListener sets this to true when a frame renders; this class never writes it.
     */
    public boolean paused;

    public abstract void setPaused(boolean paused);

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onPlayingChanged(boolean isPlaying) {
    }

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onReadyToPlay() {
        // With paused false this evaluates true && true and passes true; once paused is true it
        // passes false.
        setPaused(this.autoResume && !this.paused);
    }

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onEnded() {
    }

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onBuffering() {
        setPaused(true);
    }

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onError(ExoPlaybackException exoPlaybackException) {
    }

    @Override // com.norvenia.photolab.utils.video.PlayerEventsListener
    public void onStopped() {
        setPaused(true);
    }
}
