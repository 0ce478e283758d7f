package com.norvenia.photolab.utils.video;

import android.content.Context;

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

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Listener added to each player built in VideoPlayerManager.initPlayer. Only k() does any work;
 * every other callback is deliberately empty.
 */
class VideoPlayerFactory$3 implements Player.Listener {
    public final VideoPlayerFactory$PlayerEventsListener playerListener;
    public final Context context;

    /**
     * The parameter type is SimplePlayerEventsListener even though the field is the interface, so
     * the cast in k() always succeeds for a non-null listener.
     */
    public VideoPlayerFactory$3(Context context, VideoPlayerFactory$SimplePlayerEventsListener listener) {
        this.playerListener = listener;
        this.context = context;
    }

    @Override
    public final void A() {
    }

    @Override
    public final void C(boolean value) {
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
    public final void k0(Tracks tracks) {
    }

    @Override
    public final void l(boolean value) {
    }

    @Override
    public final void l0(DeviceInfo deviceInfo) {
    }

    @Override
    public final void m0(int i, boolean value) {
    }

    @Override
    public final void r(ExoPlaybackException exoPlaybackException) {
    }

    @Override
    public final void x(CueGroup cueGroup) {
    }

    @Override
    public final void y(Metadata metadata) {
    }

    @Override
    public final void j() {
    }

    @Override
    public final void k() {
        // Returns early when UtilsCommon reports the context as invalid, so no listener state is
        // touched for it.
        if (UtilsCommon.isContextInvalid(this.context)) {
            return;
        }
        VideoPlayerFactory$PlayerEventsListener playerEventsListener = this.playerListener;
        if (playerEventsListener != null) {
            // The cast cannot fail here: the constructor accepts only SimplePlayerEventsListener.
            VideoPlayerFactory$SimplePlayerEventsListener simplePlayerEventsListener = (VideoPlayerFactory$SimplePlayerEventsListener) playerEventsListener;
            // The flag stays true after this call. With autoResume fixed at true, every later
            // onReadyToPlay then passes !paused, which is false.
            simplePlayerEventsListener.paused = true;
            simplePlayerEventsListener.setPaused(false);
        }
    }

    @Override
    public final void j0(int i) {
    }
}
