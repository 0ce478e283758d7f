/*
 * Forwards every network type change from NetworkTypeObserver to the static
 * DefaultBandwidthMeter.h, along with the meter given at construction.
 */
package unnamed;

import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public final class NetworkTypeBandwidthListener
        implements NetworkTypeObserver.Listener {
    public final DefaultBandwidthMeter bandwidthMeter;

    public NetworkTypeBandwidthListener(DefaultBandwidthMeter defaultBandwidthMeter) {
        this.bandwidthMeter = defaultBandwidthMeter;
    }

    @Override // androidx.media3.common.util.NetworkTypeObserver.Listener
    public final void onNetworkTypeChanged(int i) {
        DefaultBandwidthMeter.h(this.bandwidthMeter, i);
    }
}
