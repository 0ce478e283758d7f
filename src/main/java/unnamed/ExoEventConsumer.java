/*
 * Binds an applovin a_2 target and a boolean so that invoke can forward both to one of four static
 * methods of a.a_2, with the listener cast to b_2 as the last argument. The boolean is only passed
 * through.
 */
package unnamed;

public final class ExoEventConsumer implements com.applovin.exoplayer2.l.p.a_2 {
  public final int kind;
  public final com.applovin.exoplayer2.a.b_2.a_2 target;
  public final boolean wifi;

  public ExoEventConsumer(com.applovin.exoplayer2.a.b_2.a_2 target, boolean wifi, int kind) {
    this.kind = kind;
    this.target = target;
    this.wifi = wifi;
  }

  @Override
  public final void invoke(Object listener) {
    int kind = this.kind;
    com.applovin.exoplayer2.a.b_2.a_2 target = this.target;
    boolean wifi = this.wifi;
    // Kinds 0, 1 and 2 pick A, O and Y. Every other kind picks i, for example 3 or -1.
    switch (kind) {
      case 0:
        com.applovin.exoplayer2.a.a_2.A(target, wifi, (com.applovin.exoplayer2.a.b_2) listener);
        return;
      case 1:
        com.applovin.exoplayer2.a.a_2.O(target, wifi, (com.applovin.exoplayer2.a.b_2) listener);
        return;
      case 2:
        com.applovin.exoplayer2.a.a_2.Y(target, wifi, (com.applovin.exoplayer2.a.b_2) listener);
        return;
      default:
        com.applovin.exoplayer2.a.a_2.i(target, wifi, (com.applovin.exoplayer2.a.b_2) listener);
    }
  }
}
