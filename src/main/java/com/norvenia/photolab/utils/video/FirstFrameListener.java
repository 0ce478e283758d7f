/*
 * Turns media3's first-rendered-frame callback into an unpause request on the app's
 * SimplePlayerEventsListener. VideoPlayerManager.initPlayer registers it before
 * PlayerStateListener, and both drive the same SimplePlayerEventsListener instance. This class
 * writes that listener's public paused field directly and then calls setPaused(false), which
 * changes what a later onReadyToPlay passes on. Nothing reaches the listener once the stored
 * Context is reported invalid.
 */
package com.norvenia.photolab.utils.video;

import android.content.Context;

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

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Listener added to each player built in VideoPlayerManager.initPlayer. Only onRenderedFirstFrame() does any work;
 * every other callback is deliberately empty.
 */
class FirstFrameListener implements Player.Listener {
    /**
     * Holds the listener under its interface type and may be null, because VideoPlayerManager
     * passes its own listener through unchecked.
     */
    public final PlayerEventsListener playerListener;
    /**
     * Checked by UtilsCommon.isContextInvalid each time a first frame is rendered.
     */
    public final Context context;

    /**
     * The parameter type is SimplePlayerEventsListener even though the field is the interface, so
     * the cast in onRenderedFirstFrame() always succeeds for a non-null listener.
     */
    public FirstFrameListener(Context context, SimplePlayerEventsListener listener) {
        this.playerListener = listener;
        this.context = context;
    }

    /**
     * Every callback here is final, so a subclass cannot attach behavior to any of these events.
     */
    @Override
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    @Override
    public final void onIsPlayingChanged(boolean value) {
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
    }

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
    public final void onTracksChanged(Tracks tracks) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean value) {
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    /**
     * Left empty here; playback-state changes are handled by the separate PlayerStateListener
     * added to the same player.
     */
    @Override
    public final void onPlayerStateChanged(boolean value, int i) {
    }

    @Override
    public final void onPlayerError(PlaybackException exoPlaybackException) {
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
    }

    @Override
    public final void onMetadata(Metadata metadata) {
    }

    @Override
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    /**
     * Media3 calls this when a frame is rendered for the first time after a surface is set or the
     * rendered stream changes, so it can run more than once per player.
     */
    @Override
    public final void onRenderedFirstFrame() {
        // Returns before touching the listener when the context is reported invalid.
        if (UtilsCommon.isContextInvalid(this.context)) {
            return;
        }
        PlayerEventsListener playerEventsListener = this.playerListener;
        if (playerEventsListener != null) {
            SimplePlayerEventsListener simplePlayerEventsListener = (SimplePlayerEventsListener) playerEventsListener;
            // Setting the field to true before setPaused(false) means a later onReadyToPlay
            // computes autoResume && !paused = true && false = false, so it also passes false, as
            // long as the field is still true at that point.
            simplePlayerEventsListener.paused = true;
            simplePlayerEventsListener.setPaused(false);
        }
    }

    @Override
    public final void onPositionDiscontinuity(int i) {
    }
}
