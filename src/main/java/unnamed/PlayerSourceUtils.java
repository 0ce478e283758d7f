/*
 * Static helpers for media-source objects: one answers every query with false, and the other swaps
 * a current source for a new one.
 */
package unnamed;

public final class PlayerSourceUtils {

    public static boolean isPlaceholder(com.applovin.exoplayer2.d.f mediaSource) {
        return false;
    }

    public static void replaceSource(com.applovin.exoplayer2.d.f currentSource, com.applovin.exoplayer2.d.f newSource) {
        // The same object passed twice, or two nulls, does nothing; otherwise each non-null side
        // gets its own call with a null argument.
        if (currentSource == newSource) return;
        if (newSource != null) {
            newSource.a((com.applovin.exoplayer2.d.g.a_2) null);
        }
        if (currentSource != null) {
            currentSource.b(null);
        }
    }

}
