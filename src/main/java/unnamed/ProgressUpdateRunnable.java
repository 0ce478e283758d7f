/*
 * Runnable that calls a static helper of a_2 with a stored count and time: kind 0 calls g and kind
 * 1 calls i. Which constructor overload is used decides the kind.
 */
package unnamed;

public final class ProgressUpdateRunnable implements Runnable {
    public final int kind;
    public final com.applovin.exoplayer2.m.n.a_2 listenerHolder;
    public final long timeMs;
    public final int count;

    public ProgressUpdateRunnable(com.applovin.exoplayer2.m.n.a_2 listenerHolder, int i, long j) {
        this.kind = 0;
        this.listenerHolder = listenerHolder;
        this.count = i;
        this.timeMs = j;
    }

    /**
     * Chosen when the long comes first: (h, 100L, 5) gives kind 1 and (h, 5, 100L) gives kind 0.
     * Two int literals make the call ambiguous, and Java rejects it.
     */
    public ProgressUpdateRunnable(com.applovin.exoplayer2.m.n.a_2 listenerHolder, long j, int i) {
        this.kind = 1;
        this.listenerHolder = listenerHolder;
        this.timeMs = j;
        this.count = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                com.applovin.exoplayer2.m.n.a_2.g(this.listenerHolder, this.count, this.timeMs);
                return;
            default:
                com.applovin.exoplayer2.m.n.a_2.i(this.listenerHolder, this.count, this.timeMs);
                return;
        }
    }
}
