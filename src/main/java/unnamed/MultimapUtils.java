/*
 * Returns the values stored under key in the multimap by calling its a method; the key may be
 * null.
 */
package unnamed;

import java.util.Collection;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class MultimapUtils {
    public static Collection getValues(com.applovin.exoplayer2.common.a.z multimap, @NullableDecl Object key) {
        return multimap.a(key);
    }
}
