/*
 * Static one-line wrappers that call Android 12 (API 31) builder methods for expedited jobs,
 * playback metrics and application media capabilities.
 */
package unnamed;

import android.app.job.JobInfo;
import android.media.ApplicationMediaCapabilities;
import android.media.metrics.PlaybackMetrics;
import android.os.OutcomeReceiver;

/**
 * Helpers to use APIs that require Android 12 (S).
 */
public final class MediaBuilderHelper {

  /**
   * Marks the job expedited with a fixed true; there is no way to clear the flag through this
   * class.
   */
  public static void setExpedited(JobInfo.Builder builder) {
    builder.setExpedited(true);
  }

  /**
   * The type is passed through unchecked, as are the stream type and duration below; the platform
   * setter decides what it accepts.
   */
  public static void setPlaybackType(PlaybackMetrics.Builder builder, int type) {
    builder.setPlaybackType(type);
  }

  public static void setStreamType(PlaybackMetrics.Builder builder, int type) {
    builder.setStreamType(type);
  }

  public static void setMediaDurationMillis(PlaybackMetrics.Builder builder, long durationMillis) {
    builder.setMediaDurationMillis(durationMillis);
  }

  /**
   * Returns a new empty builder on each call; the setters above mutate it and return nothing, so
   * callers must keep their own reference.
   */
  public static PlaybackMetrics.Builder newPlaybackMetricsBuilder() {
    return new PlaybackMetrics.Builder();
  }

  /**
   * Throws ClassCastException if the object is not an OutcomeReceiver.
   */
  public static OutcomeReceiver asOutcomeReceiver(Object object) {
    return (OutcomeReceiver) object;
  }

  /**
   * Each add method returns whatever the platform call returns, so calls can be chained; the HDR
   * helpers pass the platform's HDR feature strings.
   */
  public static ApplicationMediaCapabilities.Builder addHevcMimeType(
      ApplicationMediaCapabilities.Builder builder) {
    return builder.addSupportedVideoMimeType("video/hevc");
  }

  public static ApplicationMediaCapabilities.Builder addHlgType(
      ApplicationMediaCapabilities.Builder builder) {
    return builder.addSupportedHdrType("android.media.feature.hdr.hlg");
  }

  public static ApplicationMediaCapabilities.Builder addHdr10PlusType(
      ApplicationMediaCapabilities.Builder builder) {
    return builder.addSupportedHdrType("android.media.feature.hdr.hdr10_plus");
  }

  public static ApplicationMediaCapabilities.Builder addHdr10Type(
      ApplicationMediaCapabilities.Builder builder) {
    return builder.addSupportedHdrType("android.media.feature.hdr.hdr10");
  }

  public static ApplicationMediaCapabilities.Builder addDolbyVisionType(
      ApplicationMediaCapabilities.Builder builder) {
    return builder.addSupportedHdrType("android.media.feature.hdr.dolby_vision");
  }
}
