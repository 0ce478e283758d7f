/*
 * Defers one of two static calls on g.a_2, each given the stored listener and decoder counters,
 * until a caller runs it.
 */
package unnamed;

public final class AudioEventRunnable3 implements Runnable {
  public final int kind;
  public final com.applovin.exoplayer2.b.g.a_2 listener;
  public final com.applovin.exoplayer2.c.e counters;

  public AudioEventRunnable3(
          com.applovin.exoplayer2.b.g.a_2 listener, com.applovin.exoplayer2.c.e counters, int kind) {
    this.kind = kind;
    this.listener = listener;
    this.counters = counters;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    com.applovin.exoplayer2.c.e decoderCounters = this.counters;
    com.applovin.exoplayer2.b.g.a_2 listener = this.listener;
    // Only kind 0 selects b; any other value, for example 1 or -1, selects h.
    switch (kind) {
      case 0:
        com.applovin.exoplayer2.b.g.a_2.b(listener, decoderCounters);
        return;
      default:
        com.applovin.exoplayer2.b.g.a_2.h(listener, decoderCounters);
    }
  }
}
