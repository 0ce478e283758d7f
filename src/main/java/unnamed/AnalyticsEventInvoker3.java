/*
 * Wraps one analytics notification as a ListenerSet event. The kind chosen at construction selects
 * which of four AnalyticsListener callbacks each listener gets, and only the default branch
 * receives the stored DecoderCounters.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsEventInvoker3 implements ListenerSet.Event {
    public final int kind;
    public final DecoderCounters counters;

    public AnalyticsEventInvoker3(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters, int kind) {
        this.kind = kind;
        this.counters = decoderCounters;
    }

    @Override
    public void invoke(Object listener) {
        // Kinds 0 to 2 pick fixed callbacks; every other value, including negatives, falls to the
        // branch that passes the counters.
        switch (kind) {
            case 0:
                ((AnalyticsListener) listener).T();
                break;
            case 1:
                ((AnalyticsListener) listener).l0();
                break;
            case 2:
                ((AnalyticsListener) listener).D();
                break;
            default:
                ((AnalyticsListener) listener).b(counters);
                break;
        }
    }
}
