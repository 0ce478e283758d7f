/*
 * Packs a choice among three AnalyticsListener callbacks into a ListenerSet.Event; the
 * constructor's last int becomes the type, and invoke casts each listener and calls the matching
 * method.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsStateDispatch implements ListenerSet.Event {
    public final int type;

    public AnalyticsStateDispatch(AnalyticsListener.EventTime eventTime, boolean z, int i, int i2) {
        this.type = i2;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.type) {
            case 0:
                ((AnalyticsListener) obj).w0();
                return;
            case 1:
                ((AnalyticsListener) obj).x0();
                return;
            // Any type other than 0 or 1, negative values included, falls through to E.
            default:
                ((AnalyticsListener) obj).E();
                return;
        }
    }
}
