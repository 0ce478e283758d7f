/*
 * Applies StringFilters.accepts to each input after casting it to String.
 */
package unnamed;

import com.applovin.exoplayer2.common.base.Predicate;

public final class WhitelistPredicate implements Predicate {
    @Override
    public final boolean apply(Object obj) {
        return StringFilters.accepts((String) obj);
    }
}
