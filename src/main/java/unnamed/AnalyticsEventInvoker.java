/*
 * ListenerSet event that makes one of two calls on each AnalyticsListener it is invoked on, chosen
 * by kind. For 0 it calls K() with no arguments; for any other value it calls L0 with the stored
 * event time, count and window index.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsEventInvoker implements ListenerSet.Event {

    public final AnalyticsListener.EventTime eventTime;
    /**
     * Selector read in invoke(). It is taken from the last constructor argument, not the first
     * int.
     */
    public final int kind;
    public final int count;
    public final long windowIndex;

    // The second long argument is not used.
    public AnalyticsEventInvoker(AnalyticsListener.EventTime eventTime, int i, long j, long j2, int i2) {
        // count comes from the int i and windowIndex from the first long j.
        this.kind = i2;
        this.eventTime = eventTime;
        this.count = i;
        this.windowIndex = j;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        AnalyticsListener.EventTime eventTime = this.eventTime;
        switch (this.kind) {
            case 0:
                ((AnalyticsListener) obj).K();
                break;
            default:
                ((AnalyticsListener) obj).L0(eventTime, this.count, this.windowIndex);
                break;
        }
    }
}
