/*
 * Two static methods take an overlay argument and a flag and return without acting on either.
 */
package unnamed;

public final class PlayerOverlayUtils {

    public static void applyOverlay(com.applovin.exoplayer2.q.a_2 surfaceTexture, boolean onPause) {
    }

    public static void releaseOverlay(com.applovin.exoplayer2.q.a_2 overlayControl, boolean newOverlay) {
    }

}
