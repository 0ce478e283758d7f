/*
 * Runnable that passes one audio track configuration to a Media3 audio event dispatcher, using its
 * static e or i helper as chosen by an integer fixed at construction.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;

public final class AudioEventRunnable2 implements Runnable {

    public final int eventType;
    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final AudioSink.AudioTrackConfig config;

    public AudioEventRunnable2(AudioRendererEventListener.EventDispatcher dispatcher, AudioSink.AudioTrackConfig config, int eventType) {
        this.eventType = eventType;
        this.dispatcher = dispatcher;
        this.config = config;
    }

    @Override
    public void run() {
        // Only 0 selects e; every other value, negative ones included, falls through to i.
        switch(this.eventType) {
            case 0:
                AudioRendererEventListener.EventDispatcher.e(this.dispatcher, this.config);
                break;
            default:
                AudioRendererEventListener.EventDispatcher.i(this.dispatcher, this.config);
        }

    }

}
