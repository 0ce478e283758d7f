/*
 * Event object that serves two listener systems. As a Media3 ListenerSet.Event with kind 0, it
 * passes the stored MediaLoadData to an AnalyticsListener's d0. For any other kind, it forwards
 * event time, load info, media data, error and the canceled flag, along with the listener, to
 * static B of a media player's analytics class. Payload fields are typed Object so one class can
 * carry either library's types; the casts in invoke decide what they must hold.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

public final class MediaEventInvoker implements com.applovin.exoplayer2.l.p.a_2, ListenerSet.Event {

    public final int kind;

    public final Object eventTime;

    public final Object loadInfo;

    public final Object mediaData;

    public final IOException error;

    public final boolean canceled;

    public MediaEventInvoker(Object obj, Object obj2, Object obj3, IOException iOException, boolean z, int i) {
        this.kind = i;
        this.eventTime = obj;
        this.loadInfo = obj2;
        this.mediaData = obj3;
        this.error = iOException;
        this.canceled = z;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int i = this.kind;
        Object mediaData = this.mediaData;
        switch (i) {
            // Kind 0 uses only mediaData and ignores eventTime, loadInfo, error and canceled.
            case 0:
                ((AnalyticsListener) obj).d0((MediaLoadData) mediaData);
                break;
            default:
                com.applovin.exoplayer2.a.a_2.B((com.applovin.exoplayer2.a.b_2.a_2) this.eventTime, (com.applovin.exoplayer2.h.j) this.loadInfo, (com.applovin.exoplayer2.h.m) mediaData, this.error, this.canceled, (com.applovin.exoplayer2.a.b_2) obj);
                break;
        }
    }
}
