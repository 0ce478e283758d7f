/*
 * Callbacks through which the video player code reports buffering, readiness, stops, end of media
 * and errors to a screen.
 */
package com.norvenia.photolab.utils.video;

import androidx.media3.exoplayer.ExoPlaybackException;

public interface PlayerEventsListener {
    void onBuffering();

    void onEnded();

    void onError(ExoPlaybackException exoPlaybackException);

    void onPlayingChanged(boolean isPlaying);

    void onReadyToPlay();

    void onStopped();
}
