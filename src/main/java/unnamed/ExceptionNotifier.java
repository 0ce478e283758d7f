/*
 * Runnable that passes a stored exception to one of two static methods of a media player's audio
 * event dispatcher: d for kind 0, j for any other kind.
 */
package unnamed;

public final class ExceptionNotifier implements Runnable {

    public final com.applovin.exoplayer2.b.g.a_2 dispatcher;

    public final int kind;

    public final Exception exception;

    /**
     * The constructor takes the selector last, after the dispatcher and exception.
     */
    public ExceptionNotifier(com.applovin.exoplayer2.b.g.a_2 audioEventDispatcher, Exception exc, int i) {
        this.kind = i;
        this.dispatcher = audioEventDispatcher;
        this.exception = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Exception exc = this.exception;
        com.applovin.exoplayer2.b.g.a_2 audioEventDispatcher = this.dispatcher;
        switch (i) {
            case 0:
                com.applovin.exoplayer2.b.g.a_2.d(audioEventDispatcher, exc);
                break;
            default:
                com.applovin.exoplayer2.b.g.a_2.j(audioEventDispatcher, exc);
                break;
        }
    }
}
