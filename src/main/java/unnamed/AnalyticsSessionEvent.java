/*
 * Delivers exactly one AnalyticsListener callback to each listener that a media3 ListenerSet
 * passes to invoke, picking it from a type tag fixed at construction; the event time argument is
 * not stored.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsSessionEvent implements ListenerSet.Event {

    public final int type;

    public AnalyticsSessionEvent(final AnalyticsListener.EventTime eventTime, final int type) {
        this.type = type;
    }

    @Override
    public final void invoke(final Object o) {
        // Tags 0 to 4 each map to their own callback; every other value, including negatives and
        // 5, reaches R.
        switch (this.type) {
            case 0:
                ((AnalyticsListener)o).J0();
                break;
            case 1:
                ((AnalyticsListener)o).b0();
                break;
            case 2:
                ((AnalyticsListener)o).I();
                break;
            case 3:
                ((AnalyticsListener)o).v0();
                break;
            case 4:
                ((AnalyticsListener)o).u();
                break;
            default:
                ((AnalyticsListener)o).R();
                break;
        }
    }
}
