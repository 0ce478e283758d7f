/*
 * Runnable that forwards a stored name and two long values to one of four event dispatchers, with
 * mode choosing the dispatcher. Modes 0 and 1 call the Media3 audio and video renderer
 * dispatchers. Mode 2 and any other value call the two dispatchers in the repackaged player
 * classes. The source is cast to the type its mode expects, so a source and mode that don't match
 * throw ClassCastException when run.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class EventDispatchRunnable implements Runnable {
    public final String decoderName;
    public final long initDuration;
    public final long initTimestamp;
    public final int mode;
    public final Object source;

    public EventDispatchRunnable(Object obj, String decoderName, long initTimestamp, long initDuration, int mode) {
        this.mode = mode;
        this.source = obj;
        this.decoderName = decoderName;
        this.initTimestamp = initTimestamp;
        this.initDuration = initDuration;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object obj = this.source;
        switch (mode) {
            case 0:
                AudioRendererEventListener.EventDispatcher.b((AudioRendererEventListener.EventDispatcher) obj, this.decoderName, this.initTimestamp, this.initDuration);
                return;
            case 1:
                VideoRendererEventListener.EventDispatcher.a((VideoRendererEventListener.EventDispatcher) obj, this.decoderName, this.initTimestamp, this.initDuration);
                return;
            case 2:
                com.applovin.exoplayer2.b.g.a_2.e((com.applovin.exoplayer2.b.g.a_2) obj, this.decoderName, this.initTimestamp, this.initDuration);
                return;
            default:
                com.applovin.exoplayer2.m.n.a_2.b((com.applovin.exoplayer2.m.n.a_2) obj, this.decoderName, this.initTimestamp, this.initDuration);
                return;
        }
    }
}
