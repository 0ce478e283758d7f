/*
 * Returns at.b() typed either as a Set or as a SortedSet, so b's result must be a SortedSet.
 */
package unnamed;

import com.applovin.exoplayer2.common.a.at;

import java.util.Set;
import java.util.SortedSet;

public final class SetViewHelper {
    public static Set getSetView(at source) {
        return source.b();
    }

    public static SortedSet getSortedSetView(at source) {
        return source.b();
    }
}
