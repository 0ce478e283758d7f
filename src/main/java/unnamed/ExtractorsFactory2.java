/*
 * Static helpers yielding extractor arrays: one returns what the given factory's createExtractors
 * builds, the other a new zero-length array.
 */
package unnamed;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;

import java.util.Map;

public final class ExtractorsFactory2 {
    public static h_2[] createExtractors(com.applovin.exoplayer2.e.l factory, Uri uri, Map map) {
        return factory.createExtractors();
    }

    public static h_2[] emptyExtractors() {
        return new h_2[0];
    }
}
