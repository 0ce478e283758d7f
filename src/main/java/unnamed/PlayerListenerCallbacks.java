/*
 * Static methods matching the player listener callbacks of an.d, each taking the listener first
 * and then the event data. Every body is empty, so any call does nothing and returns nothing, and
 * a new callback would be added as another empty static method of the same shape.
 */
package unnamed;

import com.applovin.exoplayer2.ak;
import com.applovin.exoplayer2.am;
import com.applovin.exoplayer2.an;

import java.util.List;

public final class PlayerListenerCallbacks {
    public static void onRenderedFirstFrame(an.d listener) {
    }

    public static void onVolumeChanged(an.d listener, float volume) {
    }

    public static void onSurfaceSizeChanged(an.d listener, int width, int height) {
    }

    public static void onDeviceVolumeChanged(an.d listener, int volume, boolean muted) {
    }

    /**
     * No null checks are made, so a null listener or argument passes through without error, as
     * with every method here.
     */
    public static void onMediaItemTransition(an.d listener, com.applovin.exoplayer2.ab mediaItem, int reason) {
    }

    public static void onMediaMetadataChanged(an.d listener, com.applovin.exoplayer2.ac metadata) {
    }

    public static void onPlayerError(an.d listener, ak error) {
    }

    public static void onPlaybackParametersChanged(an.d listener, am playbackParameters) {
    }

    public static void onAvailableCommandsChanged(an.d listener, an.a_2 availableCommands) {
    }

    /**
     * Takes both the old and the new position plus the reason, yet like the rest performs no work.
     */
    public static void onPositionDiscontinuity(an.d listener, an.e oldPosition, an.e newPosition, int reason) {
    }

    /**
     * Receives the player and the event set together; the empty body leaves both untouched.
     */
    public static void onEvents(an.d listener, an player, an.c events) {
    }

    public static void onTimelineChanged(an.d listener, com.applovin.exoplayer2.ba timeline, int reason) {
    }

    public static void onMetadata(an.d listener, com.applovin.exoplayer2.g.a_2 metadata) {
    }

    public static void onTracksChanged(an.d listener, com.applovin.exoplayer2.h.ad trackGroups, com.applovin.exoplayer2.j.h trackSelections) {
    }

    public static void onVideoSizeChanged(an.d listener, com.applovin.exoplayer2.m.o videoSize) {
    }

    public static void onDeviceInfoChanged(an.d listener, com.applovin.exoplayer2.o deviceInfo) {
    }

    /**
     * The cue list is left as passed, neither read nor changed.
     */
    public static void onCues(an.d listener, List cues) {
    }

    public static void onIsLoadingChanged(an.d listener, boolean isLoading) {
    }

    public static void onPlaybackStateChanged(an.d listener, int playbackState) {
    }

    public static void onPlayerErrorChanged(an.d listener, ak error) {
    }

    public static void onPlayWhenReadyChanged(an.d listener, boolean playWhenReady, int reason) {
    }

    public static void onIsPlayingChanged(an.d listener, boolean isPlaying) {
    }

    public static void onRepeatModeChanged(an.d listener, int repeatMode) {
    }

    public static void onPlaybackSuppressionReasonChanged(an.d listener, int reason) {
    }

    public static void onShuffleModeEnabledChanged(an.d listener, boolean shuffleModeEnabled) {
    }

    /**
     * The last of the empty handlers; its flag argument is not read.
     */
    public static void onSkipSilenceEnabledChanged(an.d listener, boolean skipSilenceEnabled) {
    }
}
