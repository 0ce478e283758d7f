/*
 * A Runnable that delivers a load-error notification to one listener, carrying the dispatcher,
 * listener, load info, media data, error and cancel flag captured at construction. Type 0 uses the
 * media3 types, reading the window index and period id from the EventDispatcher for onLoadError;
 * any other type hands all six values to the static d of q.a_2.
 */
package unnamed;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

public final class DispatchRunnable3 implements Runnable {
    public final int type;
    public final Object dispatcher;
    public final Object listener;
    public final Object loadEventInfo;
    public final Object mediaLoadData;
    public final IOException error;
    public final boolean wasCanceled;

    public DispatchRunnable3(Object obj, Object obj2, Object obj3, Object obj4, IOException iOException, boolean z, int i) {
        this.type = i;
        this.dispatcher = obj;
        this.listener = obj2;
        this.loadEventInfo = obj3;
        this.mediaLoadData = obj4;
        this.error = iOException;
        this.wasCanceled = z;
    }

    @Override
    public final void run() {
        // Fields are copied to locals first; the casts below throw ClassCastException if the type
        // and the stored objects do not match.
        int i = this.type;
        Object obj = this.mediaLoadData;
        Object obj2 = this.loadEventInfo;
        Object obj3 = this.listener;
        Object obj4 = this.dispatcher;
        switch (i) {
            case 0:
                MediaSourceEventListener.EventDispatcher eventDispatcher = (MediaSourceEventListener.EventDispatcher) obj4;
                ((MediaSourceEventListener) obj3).onLoadError(eventDispatcher.windowIndex, eventDispatcher.mediaPeriodId, (LoadEventInfo) obj2, (MediaLoadData) obj, this.error, this.wasCanceled);
                return;
            default:
                com.applovin.exoplayer2.h.q.a_2.d((com.applovin.exoplayer2.h.q.a_2) obj4, (com.applovin.exoplayer2.h.q) obj3,
                        (com.applovin.exoplayer2.h.j) obj2, (com.applovin.exoplayer2.h.m) obj, this.error, this.wasCanceled);
                return;
        }
    }
}
