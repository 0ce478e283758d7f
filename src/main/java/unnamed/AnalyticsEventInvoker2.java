/*
 * Sends one of two fixed pairs of AnalyticsListener callbacks to each listener that a media3
 * ListenerSet passes to invoke. An int tag given at construction picks the pair, and only that tag
 * is kept, so every invocation of the same instance makes the same two calls.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class AnalyticsEventInvoker2 implements ListenerSet.Event {

    public final int type;

    public AnalyticsEventInvoker2(final AnalyticsListener.EventTime eventTime, final Format format, final DecoderReuseEvaluation decoderReuseEvaluation, final int type) {
        this.type = type;
    }

    @Override
    public final void invoke(final Object o) {
        // Tag 0 calls C then q0; any other value, such as 1 or 7, falls to the default pair r then
        // M.
        switch (this.type) {
            case 0:
                final AnalyticsListener analyticsListener = (AnalyticsListener)o;
                analyticsListener.C();
                analyticsListener.q0();
                break;
            default:
                final AnalyticsListener analyticsListener2 = (AnalyticsListener)o;
                analyticsListener2.r();
                analyticsListener2.M();
                break;
        }
    }
}
