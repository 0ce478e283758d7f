/*
 * One class that serves as both a ListenerSet event and a Guava Function, with mode choosing what
 * it does. As an event, it calls one of three AnalyticsListener callbacks on the listener it
 * receives. As a function, mode 0 passes a Track through unchanged, and other modes map a
 * CuesWithTiming to its b time value.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

public final class MediaEventAdapter implements ListenerSet.Event, Function {
    public final int mode;

    public MediaEventAdapter(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.mode) {
            case 0:
                return (Track) obj;
            default:
                CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
                Ordering<CuesWithTiming> ordering = CuesWithTimingSubtitle.e;
                long timeUs = cuesWithTiming.b;
                // Only the value -9223372036854775807 maps to 0; any other value, such as 5000, is
                // returned as is.
                return timeUs == -9223372036854775807L ? 0 : timeUs;
        }
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.mode) {
            case 0:
                ((AnalyticsListener) obj).F0();
                return;
            case 1:
                ((AnalyticsListener) obj).m0();
                return;
            default:
                ((AnalyticsListener) obj).p0();
                return;
        }
    }

    public MediaEventAdapter(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int mode) {
        this.mode = mode;
    }
}
