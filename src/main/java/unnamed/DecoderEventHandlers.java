/*
 * Static decoder lifecycle callbacks with empty bodies, so initialization, release, input buffer
 * and error events are accepted and dropped.
 */
package unnamed;

public final class DecoderEventHandlers {

  public static void onDecoderInitialized(
      com.applovin.exoplayer2.b.h.c listener, long initializedTimestampMs) {}
  public static void onDecoderReleased(com.applovin.exoplayer2.b.h.c listener) {}
  public static void onInputBuffer(com.applovin.exoplayer2.b.h.c listener, long timestamp) {}
  public static void onDecoderError(com.applovin.exoplayer2.b.h.c listener, Exception e) {}
}
