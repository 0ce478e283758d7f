/*
 * Runnable that hands a DecoderCounters object and an audio EventDispatcher to one of two static
 * dispatcher methods, chosen by kind. The call happens only when whatever executes the Runnable
 * runs it.
 */
package unnamed;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class DecoderCountersNotifier implements Runnable {

    public final int kind;

    public final AudioRendererEventListener.EventDispatcher dispatcher;

    public final DecoderCounters counters;

    public DecoderCountersNotifier(AudioRendererEventListener.EventDispatcher eventDispatcher, DecoderCounters decoderCounters, int i) {
        this.kind = i;
        this.dispatcher = eventDispatcher;
        this.counters = decoderCounters;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        DecoderCounters decoderCounters = this.counters;
        AudioRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        // Kind 0 calls c and every other value calls g. Both receive the same dispatcher and
        // counters.
        switch (i) {
            case 0:
                AudioRendererEventListener.EventDispatcher.c(eventDispatcher, decoderCounters);
                break;
            default:
                AudioRendererEventListener.EventDispatcher.g(eventDispatcher, decoderCounters);
                break;
        }
    }
}
