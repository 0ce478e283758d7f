/*
 * Static helpers over a DRM session manager. acquireSession ignores all four of its arguments and
 * returns the shared a_2.b value, so every caller gets the same object.
 */
package unnamed;

import android.os.Looper;

public final class DrmSessionHelper {
    public static com.applovin.exoplayer2.d.h.a_2 acquireSession(com.applovin.exoplayer2.d.h manager, Looper playbackLooper, com.applovin.exoplayer2.d.g.a_2 handler, com.applovin.exoplayer2.v format) {
        return com.applovin.exoplayer2.d.h.a_2.b;
    }

    public static void releaseSession(com.applovin.exoplayer2.d.h manager) {
    }

    public static void prepareSession(com.applovin.exoplayer2.d.h manager) {
    }
}
