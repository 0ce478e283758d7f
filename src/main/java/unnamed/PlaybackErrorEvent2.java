/*
 * Wraps one playback-error notification as a ListenerSet event: kind 0 passes the stored exception
 * to each AnalyticsListener's S, and any other kind calls U without it.
 */
package unnamed;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class PlaybackErrorEvent2 implements ListenerSet.Event {
    public final int kind;
    public final PlaybackException error;

    public PlaybackErrorEvent2(AnalyticsListener.EventTime eventTime, ExoPlaybackException exoPlaybackException, int kind) {
        this.kind = kind;
        this.error = exoPlaybackException;
    }

    @Override
    public void invoke(Object listener) {
        // The ExoPlaybackException given at construction is held as its PlaybackException
        // supertype, which is what S receives.
        switch (kind) {
            case 0:
                ((AnalyticsListener) listener).S(error);
                break;
            default:
                ((AnalyticsListener) listener).U();
                break;
        }
    }
}
