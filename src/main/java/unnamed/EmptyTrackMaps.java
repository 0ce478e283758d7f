/*
 * Returns the shared immutable empty map from Collections, ignoring its argument.
 */
package unnamed;

import com.applovin.exoplayer2.k.i;

import java.util.Collections;
import java.util.Map;

public final class EmptyTrackMaps {
    public static Map emptyMap(i keySet) {
        return Collections.emptyMap();
    }
}
