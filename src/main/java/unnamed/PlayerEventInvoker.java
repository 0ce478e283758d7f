/*
 * Listener event for a media player's listener set. It forwards the stored event target, load info
 * and media info, together with the listener passed to invoke, to one of three static methods: r
 * for kind 0, J for kind 1 and L for any other kind.
 */
package unnamed;

public final class PlayerEventInvoker implements com.applovin.exoplayer2.l.p.a_2 {

    public final int kind;

    public final com.applovin.exoplayer2.a.b_2.a_2 eventTarget;

    public final com.applovin.exoplayer2.h.m mediaInfo;

    public final com.applovin.exoplayer2.h.j loadInfo;

    public PlayerEventInvoker(com.applovin.exoplayer2.a.b_2.a_2 eventTarget, com.applovin.exoplayer2.h.j loadInfo, com.applovin.exoplayer2.h.m mediaInfo, int i) {
        this.kind = i;
        this.eventTarget = eventTarget;
        this.loadInfo = loadInfo;
        this.mediaInfo = mediaInfo;
    }

    @Override // com.applovin.exoplayer2.l.p.a_2
    public final void invoke(Object obj) {
        int i = this.kind;
        com.applovin.exoplayer2.h.j loadInfo = this.loadInfo;
        com.applovin.exoplayer2.h.m mediaInfo = this.mediaInfo;
        com.applovin.exoplayer2.a.b_2.a_2 eventTarget = this.eventTarget;
        switch (i) {
            case 0:
                com.applovin.exoplayer2.a.a_2.r(eventTarget, loadInfo, mediaInfo, (com.applovin.exoplayer2.a.b_2) obj);
                break;
            case 1:
                com.applovin.exoplayer2.a.a_2.J(eventTarget, loadInfo, mediaInfo, (com.applovin.exoplayer2.a.b_2) obj);
                break;
            // Covers kind 2 and every out-of-range kind.
            default:
                com.applovin.exoplayer2.a.a_2.L(eventTarget, loadInfo, mediaInfo, (com.applovin.exoplayer2.a.b_2) obj);
                break;
        }
    }
}
