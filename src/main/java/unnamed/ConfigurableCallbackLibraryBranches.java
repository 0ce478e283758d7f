package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.applovin.exoplayer2.an;

/**
 * Branches of ConfigurableCallback that are lambdas of media3/ExoPlayer (DefaultAnalyticsCollector) and
 * AppLovin's bundled ExoPlayer internals; left out of the build (see README): the served libraries hold the
 * originals and no built code dispatches these ops.
 */
public final class ConfigurableCallbackLibraryBranches implements ListenerSet.Event, com.applovin.exoplayer2.l.p.a_2 {
    public final Object target;
    public final int index;
    public final Object name;
    public final Object view;
    public final int kind;

    public ConfigurableCallbackLibraryBranches(Object target, int index, Object name, Object view, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.name = name;
        this.view = view;
    }

    @Override
    public void invoke(Object event) {
        // Every kind other than 0 takes the default branch, 2 included.
        switch (this.kind) {
            case 0:
                AnalyticsListener listener = (AnalyticsListener) event;
                listener.A();
                listener.j0(this.index);
                break;
            default:
                an.e window = (an.e) this.name;
                an.e period = (an.e) this.view;
                com.applovin.exoplayer2.a.a_2.f0((com.applovin.exoplayer2.a.b_2.a_2) this.target, this.index, window, period,
                        (com.applovin.exoplayer2.a.b_2) event);
                break;
        }
    }
}
