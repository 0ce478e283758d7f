/*
 * Adapts one listener event to the a_2 invocation interface. It stores the event time, a string
 * and an eventId, and in invoke passes them, together with the listener, to one of two static a_2
 * methods.
 */
package unnamed;

public final class ExoPlayerEventInvoker implements com.applovin.exoplayer2.l.p.a_2 {
    public final int eventId;
    public final String name;
    public final com.applovin.exoplayer2.a.b_2.a_2 eventTime;

    public ExoPlayerEventInvoker(com.applovin.exoplayer2.a.b_2.a_2 eventTime, String str, int i) {
        this.eventId = i;
        this.eventTime = eventTime;
        this.name = str;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.eventId;
        com.applovin.exoplayer2.a.b_2.a_2 eventTime = this.eventTime;
        String str = this.name;
        com.applovin.exoplayer2.a.b_2 listener = (com.applovin.exoplayer2.a.b_2) obj;
        // eventId 0 calls E and any other id calls c, so the switch only tells zero apart from
        // everything else.
        switch (i) {
            case 0:
                com.applovin.exoplayer2.a.a_2.E(eventTime, str, listener);
                return;
            default:
                com.applovin.exoplayer2.a.a_2.c(eventTime, str, listener);
                return;
        }
    }
}
