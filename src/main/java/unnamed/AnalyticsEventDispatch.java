/*
 * Wraps one of two AnalyticsListener callbacks as a ListenerSet.Event, so a listener set can
 * deliver it to each registered listener; the stored type picks which callback invoke calls.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsEventDispatch implements ListenerSet.Event {
    public final int type;

    public AnalyticsEventDispatch(AnalyticsListener.EventTime eventTime, String str, int i) {
        this.type = i;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.type) {
            case 0:
                ((AnalyticsListener) obj).I0();
                return;
            default:
                ((AnalyticsListener) obj).A0();
                return;
        }
    }
}
