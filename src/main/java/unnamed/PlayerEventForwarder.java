/*
 * Binds a player listener so that a later event can be forwarded to one of seven static methods on
 * a_2, selected by the kind fixed at construction. Each call passes the stored listener and the
 * event cast to b_2. Unlike PlayerEventAction, no index is bound.
 */
package unnamed;

public final class PlayerEventForwarder implements com.applovin.exoplayer2.l.p.a_2 {
    public final int kind;
    public final com.applovin.exoplayer2.a.b_2.a_2 listener;

    public PlayerEventForwarder(com.applovin.exoplayer2.a.b_2.a_2 listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void invoke(Object event) {
        // Kinds 0 to 5 map to fixed methods, and all remaining values, including negatives, reach
        // the default branch.
        switch (this.kind) {
            case 0:
                com.applovin.exoplayer2.a.a_2.h(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            case 1:
                com.applovin.exoplayer2.a.a_2.q(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            case 2:
                com.applovin.exoplayer2.a.a_2.I(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            case 3:
                com.applovin.exoplayer2.a.a_2.c0(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            case 4:
                com.applovin.exoplayer2.a.a_2.p(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            case 5:
                com.applovin.exoplayer2.a.a_2.P(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
            default:
                com.applovin.exoplayer2.a.a_2.m(this.listener, (com.applovin.exoplayer2.a.b_2) event);
                break;
        }
    }
}
