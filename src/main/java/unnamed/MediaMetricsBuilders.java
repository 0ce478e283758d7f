/*
 * Thin wrappers over the android.media.metrics builders. Two methods create new builders, and two
 * stamp a fixed player name or version and return the builder for chaining. The rest set one field
 * on the given builder in place and return nothing. No values are checked, so arguments reach the
 * platform builders as given, and a null builder fails at the call.
 */
package unnamed;

import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

/**
 * Static helpers around the Android media metrics builders.
 */
public final class MediaMetricsBuilders {

  public static NetworkEvent.Builder newNetworkEventBuilder() {
    return new NetworkEvent.Builder();
  }

  public static PlaybackErrorEvent.Builder newPlaybackErrorEventBuilder() {
    return new PlaybackErrorEvent.Builder();
  }

  /**
   * Returns what setPlayerName returns, so calls can chain into applyPlayerVersion and then
   * build().
   */
  public static PlaybackMetrics.Builder applyPlayerName(PlaybackMetrics.Builder builder) {
    return builder.setPlayerName("AndroidXMedia3");
  }

  public static PlaybackMetrics.Builder applyPlayerVersion(PlaybackMetrics.Builder builder) {
    return builder.setPlayerVersion("1.2.0");
  }

  public static void setBitrate(TrackChangeEvent.Builder builder, int bitrate) {
    builder.setBitrate(bitrate);
  }

  public static void setChannelCount(TrackChangeEvent.Builder builder, int channelCount) {
    builder.setChannelCount(channelCount);
  }

  public static void setAudioUnderrunCount(
      PlaybackMetrics.Builder builder, int audioUnderrunCount) {
    builder.setAudioUnderrunCount(audioUnderrunCount);
  }

  public static void setCodecName(TrackChangeEvent.Builder builder, String codecName) {
    builder.setCodecName(codecName);
  }

  public static void setContainerMimeType(TrackChangeEvent.Builder builder, String mimeType) {
    builder.setContainerMimeType(mimeType);
  }

  /**
   * drmType is forwarded unchecked as a platform int constant, and the same holds for
   * setStreamSource and setTrackChangeReason below.
   */
  public static void setDrmType(PlaybackMetrics.Builder builder, int drmType) {
    builder.setDrmType(drmType);
  }

  /**
   * The byte count and the transfer time are longs, matching the platform setters, so large totals
   * are not narrowed to int.
   */
  public static void setNetworkBytesRead(PlaybackMetrics.Builder builder, long networkBytesRead) {
    builder.setNetworkBytesRead(networkBytesRead);
  }

  public static void setNetworkTransferDurationMillis(
      PlaybackMetrics.Builder builder, long networkTransferDurationMill) {
    builder.setNetworkTransferDurationMillis(networkTransferDurationMill);
  }

  public static void setSampleMimeType(TrackChangeEvent.Builder builder, String mimeType) {
    builder.setSampleMimeType(mimeType);
  }

  public static void setStreamSource(PlaybackMetrics.Builder builder, int streamSource) {
    builder.setStreamSource(streamSource);
  }

  public static void setTrackChangeReason(TrackChangeEvent.Builder builder, int trackChangeReason) {
    builder.setTrackChangeReason(trackChangeReason);
  }

  public static void setTrackHeight(TrackChangeEvent.Builder builder, int height) {
    builder.setHeight(height);
  }

  /**
   * Takes no state argument, and always sets TRACK_STATE_ON.
   */
  public static void setTrackState(TrackChangeEvent.Builder builder) {
    builder.setTrackState(TrackChangeEvent.TRACK_STATE_ON);
  }

  public static void setTrackWidth(TrackChangeEvent.Builder builder, int width) {
    builder.setWidth(width);
  }

  public static void setVideoFramesDropped(
      PlaybackMetrics.Builder builder, int videoFramesDropped) {
    builder.setVideoFramesDropped(videoFramesDropped);
  }
  public static void setVideoFramesPlayed(PlaybackMetrics.Builder builder,int videoFramesPlayed) {
    builder.setVideoFramesPlayed(videoFramesPlayed);
  }
}
