/*
 * Static adapter that fetches the collection the ap multimap holds for a key, which may be null.
 */
package unnamed;

import com.applovin.exoplayer2.common.a.ap;

import java.util.Collection;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class CollectionHelper {
    public static Collection getValues(ap multimap, @NullableDecl Object obj) {
        return multimap.a(obj);
    }
}
