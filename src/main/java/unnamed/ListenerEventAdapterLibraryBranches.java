package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * Branches of ListenerEventAdapter that are lambdas of media3/ExoPlayer (DefaultAnalyticsCollector) internals;
 * left out of the build (see README): the served libraries hold the originals and no built code dispatches
 * these ops.
 */
public final class ListenerEventAdapterLibraryBranches implements ListenerSet.Event {

    public final int kind;
    public final Object target;
    public final boolean buttonMode;

    public ListenerEventAdapterLibraryBranches(int mode, Object listener, boolean follow) {
        this.kind = mode;
        this.target = listener;
        this.buttonMode = follow;
    }

    @Override
    public void invoke(Object listener) {
        AnalyticsListener analyticsListener;
        // Case 0 makes two calls in this order, and any value above 2 selects H.
        switch(kind) {
            case 0:
                analyticsListener = (AnalyticsListener) listener;
                analyticsListener.j();
                analyticsListener.N();
                return;
            case 1:
                analyticsListener = (AnalyticsListener)listener;

                analyticsListener.L();
                return;
            case 2:
                analyticsListener = (AnalyticsListener)listener;
                analyticsListener.o0();
                return;
            default:
                analyticsListener = (AnalyticsListener)listener;
                analyticsListener.H();
        }
    }
}
