/*
 * Maps media3 playback-state changes onto PlayerEventsListener calls to the inherited delegate,
 * then applies the end-of-media policy that VideoPlayerManager passes in. Each change first
 * produces one state callback. The ended state then may rewind the player and, unless
 * continueAtEnd is set, stop playback and report onEnded.
 */
package com.norvenia.photolab.utils.video;

import androidx.media3.common.BasePlayer;
import androidx.media3.exoplayer.ExoPlayer;

class PlayerStateListener extends DelegateEventsListener {
    public final ExoPlayer player;
    /**
     * When true, reaching the end seeks the player back to position 0.
     */
    public final boolean looping;
    /**
     * When false, reaching the end clears playWhenReady and calls onEnded, after the ended state
     * was already reported as onStopped.
     */
    public final boolean continueAtEnd;

    public PlayerStateListener(SimplePlayerEventsListener listener, boolean looping, ExoPlayer exoPlayer, boolean continueAtEnd) {
        super(listener);
        this.looping = looping;
        this.player = exoPlayer;
        this.continueAtEnd = continueAtEnd;
    }

    // Player states: 1 idle, 2 buffering, 3 ready, 4 ended
    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The delegate may be null, and every callback below checks for it.
        PlayerEventsListener playerEventsListener = this.delegate;
        if (state == 1) {
            if (playerEventsListener != null) {
                playerEventsListener.onStopped();
            }
        } else if (state != 2) {
            if (state != 3) {
                if (state == 4 && playerEventsListener != null) {
                    playerEventsListener.onStopped();
                }
            } else if (playerEventsListener != null) {
                // Ready with playWhenReady false counts as stopped, so onStopped covers idle,
                // ready-but-not-playing and ended.
                if (playWhenReady) {
                    playerEventsListener.onReadyToPlay();
                } else {
                    playerEventsListener.onStopped();
                }
            }
        } else if (playerEventsListener != null) {
            playerEventsListener.onBuffering();
        }
        // With looping and continueAtEnd both true (the defaults of the shorter VideoPlayerManager
        // constructors), the player is rewound to 0 and keeps playWhenReady, so it can play again
        // from the start; with continueAtEnd false it is rewound but left paused.
        if (state == 4) {
            if (this.looping) {
                ((BasePlayer) this.player).seekTo(0L);
            }
            if (!this.continueAtEnd) {
                this.player.setPlayWhenReady(false);
                if (playerEventsListener != null) {
                    playerEventsListener.onEnded();
                }
            }
        }
    }
}
