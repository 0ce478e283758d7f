/*
 * Static no-op counterparts of player listener callbacks. Each takes an event time plus the
 * event's own arguments and returns without any effect. They keep no state, so these events can be
 * routed here in any order or number without changing anything. Several carry @Deprecated, so new
 * code should prefer the undeprecated callbacks that cover the same events.
 */
package unnamed;

import com.applovin.exoplayer2.ab;
import com.applovin.exoplayer2.ac;
import com.applovin.exoplayer2.ak;
import com.applovin.exoplayer2.am;
import com.applovin.exoplayer2.an;
import com.applovin.exoplayer2.ba;
import com.applovin.exoplayer2.h.ad;
import com.applovin.exoplayer2.j.h;

/**
 * Empty default bodies for player listener callbacks.
 */
public final class PlayerListenerStubs {

  /**
   * Every parameter is ignored, so null arguments are accepted here and in every other stub.
   */
  public static void onMediaItemTransition(an.b_2 eventTime, ab mediaItem, int reason) {
  }

  public static void onPlaylistMetadataChanged(an.b_2 eventTime, ac mediaMetadata) {
  }

  public static void onMetadata(an.b_2 eventTime, ak metadata) {
  }

  public static void onTrackSelectionParametersChanged(an.b_2 eventTime, am parameters) {
  }

  public static void onAvailableCommandsChanged(an.b_2 eventTime, an.a_2 availableCommands) {
  }

  /**
   * Both positions and the reason are ignored; nothing is compared or recorded.
   */
  public static void onPositionDiscontinuity(an.b_2 eventTime, an.e oldPosition, an.e newPosition,
      int reason) {
  }

  /**
   * Receives the player object itself but never calls it.
   */
  public static void onEvents(an.b_2 eventTime, an player, an.c events) {
  }

  public static void onPlayerError(an.b_2 eventTime, ba error, int reason) {
  }

  public static void onTracksChanged(an.b_2 eventTime, ad trackGroups,
      h trackSelections) {
  }

  @Deprecated
  public static void onPlayerStateChanged(an.b_2 eventTime, boolean playWhenReady, int playbackState) {
    // Do nothing.
  }

  @Deprecated
  public static void onSeekProcessed(an.b_2 eventTime) {
    // Do nothing.
  }

  public static void onRepeatModeChanged(an.b_2 eventTime, int repeatMode) {
  }

  public static void onMediaMetadataChanged(an.b_2 eventTime, ak mediaMetadata) {
  }

  /**
   * Adding logic to any stub changes it for every caller routed here, since these bodies are
   * shared statics.
   */
  public static  void onPlayWhenReadyChanged(an.b_2 eventTime, boolean playWhenReady, int reason){

  }

  public static void onIsPlayingChanged(an.b_2 eventTime, boolean isPlaying){

  }

  public static void onPlaybackSuppressionReasonChanged(
      an.b_2 eventTime, int playbackSuppressionReason) {
  }

  @Deprecated
  public static void onLoadingChanged(an.b_2 eventTime, boolean isLoading) {
    // Do nothing.
  }

  public static void onPlaybackStateChanged(an.b_2 eventTime, int playbackState) {
  }

  public static void onShuffleModeEnabledChanged(
      an.b_2 eventTime, boolean shuffleModeEnabled) {
  }

  @Deprecated
  public static void onDeviceVolumeChanged(an.b_2 eventTime, int volume) {
    // Do nothing.
  }

  public static void onSkipSilenceEnabledChanged(an.b_2 eventTime, boolean skipSilenceEnabled) {
  }
}
