package com.norvenia.photolab.utils.video;

import android.util.Log;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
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
 * Forwards only C (isPlaying) and r (error) to the delegate; every other callback is empty. All of
 * them are final, so a subclass can hook only callbacks not declared here, as VideoPlayerFactory$4
 * does with m0.
 */
public class VideoPlayerFactory$DelegateEventsListener implements Player.Listener {
    public final VideoPlayerFactory$PlayerEventsListener delegate;

    /**
     * The listener may be null, and each forward checks for that.
     */
    public VideoPlayerFactory$DelegateEventsListener(VideoPlayerFactory$SimplePlayerEventsListener listener) {
        this.delegate = listener;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void A() {
    }

    @Override // androidx.media3.common.Player.Listener
    public final void C(boolean isPlaying) {
        VideoPlayerFactory$PlayerEventsListener listener = this.delegate;
        if (listener != null) {
            listener.onPlayingChanged(isPlaying);
        }
    }

    @Override
    public final void E(int i) {
    }

    @Override
    public final void F(ExoPlaybackException exoPlaybackException) {
    }

    @Override
    public final void G(int i) {
    }

    @Override
    public final void J(boolean value) {
    }

    @Override
    public final void K(PlaybackParameters playbackParameters) {
    }

    @Override
    public final void M(MediaMetadata mediaMetadata) {
    }

    @Override
    public final void O(TrackSelectionParameters trackSelectionParameters) {
    }

    @Override
    public final void P(List list) {
    }

    @Override
    public final void Q(MediaItem mediaItem, int i) {
    }

    @Override
    public final void T(int i, int i2) {
    }

    @Override
    public final void U(Player.Commands commands) {
    }

    @Override
    public final void Z(int i, Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2) {
    }

    @Override
    public final void a(VideoSize videoSize) {
    }

    @Override
    public final void a0(Player.Events events) {
    }

    @Override
    public final void b0(boolean value) {
    }

    @Override
    public final void d0(int i, boolean value) {
    }

    @Override
    public final void e0(float f) {
    }

    @Override
    public final void i0(Timeline timeline, int i) {
    }

    @Override
    public final void j() {
    }

    @Override
    public final void j0(int i) {
    }

    @Override
    public final void k() {
    }

    @Override
    public final void k0(Tracks tracks) {
    }

    @Override
    public final void l(boolean value) {
    }

    @Override
    public final void l0(DeviceInfo deviceInfo) {
    }

    @Override
    public final void x(CueGroup cueGroup) {
    }

    @Override
    public final void y(Metadata metadata) {
    }

    /**
     * The error is logged and its stack trace printed even when there is no delegate to receive
     * it.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void r(ExoPlaybackException exoPlaybackException) {
        Log.e("EXO_MEM", "Exo error " + exoPlaybackException.getMessage());
        exoPlaybackException.printStackTrace();
        VideoPlayerFactory$PlayerEventsListener listener = this.delegate;
        if (listener != null) {
            listener.onError(exoPlaybackException);
        }
    }
}
