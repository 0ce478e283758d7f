/*
 * Runnable that passes a stored exception, together with an audio EventDispatcher, to one of two
 * static dispatcher methods. The call is deferred until whatever executes the Runnable runs it.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioEventRunnable implements Runnable {

    public final int kind;

    public final AudioRendererEventListener.EventDispatcher dispatcher;

    public final Exception exception;

    public AudioEventRunnable(AudioRendererEventListener.EventDispatcher eventDispatcher, Exception exc, int i) {
        this.kind = i;
        this.dispatcher = eventDispatcher;
        this.exception = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Exception exc = this.exception;
        int i = this.kind;
        AudioRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        // Kind 0 routes to l and any other value routes to a. Both get the same dispatcher and
        // exception.
        switch (i) {
            case 0:
                AudioRendererEventListener.EventDispatcher.l(eventDispatcher, exc);
                break;
            default:
                AudioRendererEventListener.EventDispatcher.a(eventDispatcher, exc);
                break;
        }
    }
}
