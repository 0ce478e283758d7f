/*
 * Returns the collection that the given source exposes through its a method.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUnwrapper {
    public static Collection unwrap(com.applovin.exoplayer2.common.a.h source) {
        return source.a();
    }
}
