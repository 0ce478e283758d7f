/*
 * A Runnable that holds a target object and a long time value, so that one of two event-dispatch
 * calls can run later on whichever thread executes it.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioEventDispatchTask implements Runnable {
    public final int type;
    public final long time;
    public final Object target;

    public AudioEventDispatchTask(Object obj, long j, int i) {
        this.type = i;
        this.target = obj;
        this.time = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        long j = this.time;
        Object obj = this.target;
        // Type 0 casts the target to the media3 EventDispatcher; any other type casts it to a_2,
        // so a target and type that do not match fail with ClassCastException.
        switch (i) {
            case 0:
                AudioRendererEventListener.EventDispatcher.h((AudioRendererEventListener.EventDispatcher) obj, j);
                return;
            default:
                com.applovin.exoplayer2.b.g.a_2.c((com.applovin.exoplayer2.b.g.a_2) obj, j);
                return;
        }
    }
}
