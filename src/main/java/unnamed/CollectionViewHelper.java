/*
 * Exposes one lookup on av whose c(obj) result is returned either as a Set or as a Collection; obj
 * may be null.
 */
package unnamed;

import com.applovin.exoplayer2.common.a.av;

import java.util.Collection;
import java.util.Set;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class CollectionViewHelper {
    public static Set getSetView(av source, @NullableDecl Object obj) {
        return source.c(obj);
    }

    public static Collection getCollectionView(av source, @NullableDecl Object obj) {
        return source.c(obj);
    }
}
