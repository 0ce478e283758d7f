/*
 * Offers one static method that accepts a player with left and right volumes and returns without
 * using them.
 */
package unnamed;

import androidx.annotation.DoNotInline;

import com.applovin.exoplayer2.ar;

public final class PlayerVolumeHelper {
    @DoNotInline
    public static void setPlayerVolume(final ar player, final float left, final float right) throws com.applovin.exoplayer2.p {
    }
}
