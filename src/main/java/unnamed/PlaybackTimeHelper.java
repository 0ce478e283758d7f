/*
 * Holds one static method whose empty body ignores both the k.v argument and the offset.
 */
package unnamed;

public final class PlaybackTimeHelper {
  public static void applyTimeOffset(com.applovin.exoplayer2.k.v timeline, long timeOffsetUs) {
    // No-op implementation
  }
}
