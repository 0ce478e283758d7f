/*
 * Runnable that delivers one media load event to a MediaSourceEventListener. It passes the
 * dispatcher's a and b fields together with the stored load info and media data. An integer fixed
 * at construction selects which of three listener methods, L, X or f0, receives the call.
 */
package unnamed;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class MediaLoadEventRunnable implements Runnable {

    public final int kind;
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final MediaSourceEventListener listener;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData mediaData;

    @Override
    public void run() {
        MediaLoadData mediaData = this.mediaData;
        LoadEventInfo loadInfo = this.loadInfo;
        // 0 picks L, 1 picks X, and every other value goes to f0.
        switch(this.kind) {
            case 0:
                // The dispatcher's a and b are read when the task runs, not when it was built.
                this.listener.L(this.dispatcher.a, this.dispatcher.b, loadInfo, mediaData);
                break;
            case 1:
                this.listener.X(this.dispatcher.a, this.dispatcher.b, loadInfo, mediaData);
                break;
            default:
                this.listener.f0(this.dispatcher.a, this.dispatcher.b, loadInfo, mediaData);
        }

    }

    public MediaLoadEventRunnable(
            MediaSourceEventListener.EventDispatcher dispatcher,
            MediaSourceEventListener listener,
            LoadEventInfo loadInfo,
            MediaLoadData mediaData, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadInfo = loadInfo;
        this.mediaData = mediaData;
    }
}
