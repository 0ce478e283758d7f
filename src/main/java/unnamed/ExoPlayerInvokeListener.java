/*
 * Forwards a stored event to the object passed to invoke: the source, item and details fixed at
 * construction go, with that object, to one of two static methods on a_2 picked by a selector.
 */
package unnamed;

import com.applovin.exoplayer2.c.h;
import com.applovin.exoplayer2.v;

public final class ExoPlayerInvokeListener implements com.applovin.exoplayer2.l.p.a_2 {
    public final int type;
    public final com.applovin.exoplayer2.a.b_2.a_2 eventSource;
    public final v eventItem;
    public final h eventDetails;

    public ExoPlayerInvokeListener(com.applovin.exoplayer2.a.b_2.a_2 source, v item, h details, int i) {
        this.type = i;
        this.eventSource = source;
        this.eventItem = item;
        this.eventDetails = details;
    }

    @Override
    public final void invoke(Object obj) {
        v item = this.eventItem;
        h details = this.eventDetails;
        com.applovin.exoplayer2.a.b_2.a_2 source = this.eventSource;
        // Selector 0 calls l and any other value calls F; the argument must be a b_2 or the cast
        // throws ClassCastException.
        switch (this.type) {
            case 0:
                com.applovin.exoplayer2.a.a_2.l(source, item, details, (com.applovin.exoplayer2.a.b_2) obj);
                return;
            default:
                com.applovin.exoplayer2.a.a_2.F(source, item, details, (com.applovin.exoplayer2.a.b_2) obj);
                return;
        }
    }
}
