/*
 * Produces a new random session id string on each call.
 */
package unnamed;

import android.util.Base64;

import androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager;

import com.google.common.base.Supplier;

public final class PlaybackSessionIdSupplier implements Supplier {
    @Override
    public Object get() {
        byte[] randomBytes = new byte[12];
        java.util.concurrent.ThreadLocalRandom.current().nextBytes(randomBytes);
        // 12 random bytes are 96 bits, which encode to exactly 16 Base64 characters with no
        // padding.
        return Base64.encodeToString(randomBytes, 10);
    }
}
