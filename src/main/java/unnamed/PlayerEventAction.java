/*
 * Binds a player listener and an integer index so that a player event can later be dispatched to
 * one of five static methods on a_2, chosen by kind. Each invocation passes the stored listener,
 * the stored index and the event cast to b_2.
 */
package unnamed;

public final class PlayerEventAction implements com.applovin.exoplayer2.l.p.a_2 {
    public final int kind;
    public final com.applovin.exoplayer2.a.b_2.a_2 listener;
    public final int index;

    public PlayerEventAction(com.applovin.exoplayer2.a.b_2.a_2 listener, int index, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void invoke(Object playerEvent) {
        // Kinds 0 to 3 are explicit, and every other value takes the default branch. An event that
        // is not a b_2 throws ClassCastException.
        switch (this.kind) {
            case 0:
                com.applovin.exoplayer2.a.a_2.X(this.listener, this.index, (com.applovin.exoplayer2.a.b_2) playerEvent);
                break;
            case 1:
                com.applovin.exoplayer2.a.a_2.w(this.listener, this.index, (com.applovin.exoplayer2.a.b_2) playerEvent);
                break;
            case 2:
                com.applovin.exoplayer2.a.a_2.n(this.listener, this.index, (com.applovin.exoplayer2.a.b_2) playerEvent);
                break;
            case 3:
                com.applovin.exoplayer2.a.a_2.S(this.listener, this.index, (com.applovin.exoplayer2.a.b_2) playerEvent);
                break;
            default:
                com.applovin.exoplayer2.a.a_2.Z(this.listener, this.index, (com.applovin.exoplayer2.a.b_2) playerEvent);
                break;
        }
    }
}
