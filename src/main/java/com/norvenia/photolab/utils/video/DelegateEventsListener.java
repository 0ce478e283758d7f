/*
 * Sits between a media3 player and the app's playback events. The player calls these
 * Player.Listener methods, and only the two that carry something for the UI pass it on to a single
 * delegate, fixed at construction as a SimplePlayerEventsListener or null. No state callback here
 * does anything, so state changes reach the delegate only through a subclass. Each forward reads
 * the delegate once and stops when it is null, so a listener built without one only logs errors.
 */
package com.norvenia.photolab.utils.video;

import android.util.Log;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.util.List;

/**
 * Forwards only onIsPlayingChanged and onPlayerError to the delegate; every other callback is empty. All of
 * them are final, so a subclass can hook only callbacks not declared here, as PlayerStateListener
 * does with onPlayerStateChanged.
 */
public class DelegateEventsListener implements Player.Listener {
    /**
     * Typed as the interface but only ever set from a SimplePlayerEventsListener. Being final, it
     * never changes after construction, and subclasses read it directly.
     */
    public final PlayerEventsListener delegate;

    /**
     * The listener may be null, and each forward checks for that.
     */
    public DelegateEventsListener(SimplePlayerEventsListener listener) {
        this.delegate = listener;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        PlayerEventsListener listener = this.delegate;
        if (listener != null) {
            // isPlaying passes through unchanged. SimplePlayerEventsListener's own
            // onPlayingChanged is empty, so only an implementer that overrides it sees this.
            listener.onPlayingChanged(isPlaying);
        }
    }

    /**
     * Empty here. PlayerStateListener gets player states through onPlayerStateChanged instead,
     * which this class does not declare.
     */
    @Override
    public final void onPlaybackStateChanged(int i) {
    }

    /**
     * Empty, so an error reaches the delegate only through onPlayerError. When the error is
     * cleared to null, nothing is reported.
     */
    @Override
    public final void onPlayerErrorChanged(PlaybackException exoPlaybackException) {
    }

    @Override
    public final void onRepeatModeChanged(int i) {
    }

    @Override
    public final void onIsLoadingChanged(boolean value) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
    }

    @Override
    public final void onCues(List list) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
    }

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
    }

    /**
     * Empty, so grouped events add nothing: each event is handled only by its own callback.
     */
    @Override
    public final void onEvents(Player player, Player.Events events) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean value) {
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean value) {
    }

    @Override
    public final void onVolumeChanged(float f) {
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
    }

    @Override
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    @Override
    public final void onPositionDiscontinuity(int i) {
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean value) {
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
    }

    @Override
    public final void onMetadata(Metadata metadata) {
    }

    /**
     * The error is logged and its stack trace printed even when there is no delegate to receive
     * it.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException exoPlaybackException) {
        // getMessage() may be null, and string concatenation then logs it as the text null.
        Log.e("EXO_MEM", "Exo error " + exoPlaybackException.getMessage());
        exoPlaybackException.printStackTrace();
        PlayerEventsListener listener = this.delegate;
        if (listener != null) {
            // The delegate's onError takes ExoPlaybackException, so the PlaybackException is
            // narrowed before it is forwarded. SimplePlayerEventsListener's onError is itself
            // empty.
            listener.onError((ExoPlaybackException) exoPlaybackException);
        }
    }
}
