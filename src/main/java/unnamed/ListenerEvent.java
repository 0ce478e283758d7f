/*
 * Runs one listener callback, chosen by kind, for either media3's ListenerSet or an applovin
 * listener set. Kind 0 calls X() on an AnalyticsListener and ignores target and value. Any other
 * kind casts target to event data and passes it to a_2.Q with the stored float and the listener.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class ListenerEvent implements ListenerSet.Event, com.applovin.exoplayer2.l.p.a_2 {
    public final int kind;
    public final Object target;
    public final float value;

    public ListenerEvent(Object obj, float f, int i) {
        this.kind = i;
        this.target = obj;
        this.value = f;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ((AnalyticsListener) obj).X();
                return;
            default:
                com.applovin.exoplayer2.a.b_2.a_2 eventData = (com.applovin.exoplayer2.a.b_2.a_2) this.target;
                com.applovin.exoplayer2.a.b_2 analyticsListener = (com.applovin.exoplayer2.a.b_2) obj;
                com.applovin.exoplayer2.a.a_2.Q(eventData, this.value, analyticsListener);
                return;
        }
    }
}
