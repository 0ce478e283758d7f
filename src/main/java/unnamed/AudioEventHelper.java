/*
 * Gathers static audio callbacks for an applovin g listener, each taking the listener followed by
 * event data such as buffer sizes, times, formats, decoder counters or errors. Every body is empty
 * and no argument is read. A null listener or payload therefore throws nothing, no state changes,
 * and the calls may come in any order.
 */
package unnamed;

public final class AudioEventHelper {
  /**
   * The two long arguments are not range-checked, so negative or zero values are accepted without
   * effect.
   */
  public static void onAudioSinkUnderrun(com.applovin.exoplayer2.b.g listener, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    // No-op implementation
  }

  public static void onAudioPositionSet(com.applovin.exoplayer2.b.g listener, long positionUs) {
    // No-op implementation
  }

  /**
   * Deprecated form; onAudioInputFormatChanged takes the same listener and format plus a c.h
   * argument.
   */
  @Deprecated
  public static void onAudioFormatChangedLegacy(com.applovin.exoplayer2.b.g listener, com.applovin.exoplayer2.v format) {
    // No-op implementation
  }

  public static void onAudioSkipSilenceChanged(com.applovin.exoplayer2.b.g listener, boolean skipSilenceEnabled) {
    // No-op implementation
  }

  public static void onAudioInputFormatChanged(com.applovin.exoplayer2.b.g listener, com.applovin.exoplayer2.v format, com.applovin.exoplayer2.c.h decoderReuseEvaluation) {
    // No-op implementation
  }

  public static void onAudioSinkError(com.applovin.exoplayer2.b.g listener, Exception audioSinkError) {
    // No-op implementation
  }

  public static void onAudioDecoderNameReported(com.applovin.exoplayer2.b.g listener, String decoderName) {
    // No-op implementation
  }

  public static void onAudioDecoderInitialized(com.applovin.exoplayer2.b.g listener, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    // No-op implementation
  }

  public static void onAudioDecoderEnabled(com.applovin.exoplayer2.b.g listener, com.applovin.exoplayer2.c.e decoderCounters) {
    // No-op implementation
  }

  public static void onAudioDecoderError(com.applovin.exoplayer2.b.g listener, Exception decoderError) {
    // No-op implementation
  }

  public static void onAudioDecoderDisabled(com.applovin.exoplayer2.b.g listener, com.applovin.exoplayer2.c.e decoderCounters) {
    // No-op implementation
  }
}
