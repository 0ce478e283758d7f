/*
 * Carries a target, an int and two longs into a deferred call on a.a_2, with the listener cast to
 * b_2 as the last argument. kind 0 picks D, and any other value picks a0.
 */
package unnamed;

public final class ExoTimedEventConsumer implements com.applovin.exoplayer2.l.p.a_2 {
  public final int kind;
  public final com.applovin.exoplayer2.a.b_2.a_2 target;
  public final int windowIndex;
  public final long startMs;
  public final long endMs;

  /**
   * Nothing ties startMs to endMs or bounds windowIndex. The values reach the static method
   * exactly as given.
   */
  public ExoTimedEventConsumer(com.applovin.exoplayer2.a.b_2.a_2 target, int windowIndex, long startMs, long endMs, int kind) {
    this.kind = kind;
    this.target = target;
    this.windowIndex = windowIndex;
    this.startMs = startMs;
    this.endMs = endMs;
  }

  @Override
  public final void invoke(Object listener) {
    switch (kind) {
      case 0:
        com.applovin.exoplayer2.a.a_2.D(target, windowIndex, startMs, endMs, (com.applovin.exoplayer2.a.b_2) listener);
        return;
      default:
        com.applovin.exoplayer2.a.a_2.a0(target, windowIndex, startMs, endMs, (com.applovin.exoplayer2.a.b_2) listener);
    }
  }
}
