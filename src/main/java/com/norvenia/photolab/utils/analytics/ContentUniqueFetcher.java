/*
 * Records, per key, the set of values already seen, so each value counts once under each key.
 * ContentViewsCollector reaches instances through AnalyticsWrapper.getFetcher and also removes
 * entries from seen directly.
 */
package com.norvenia.photolab.utils.analytics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ContentUniqueFetcher<E, T> {

    @NonNull
    public final HashMap<E, Set<T>> seen = new HashMap<>();

    //returns true if can append
    public final boolean addUnique(@NonNull E key, @NonNull T value) {
        // Example: addUnique("a", 1) returns true and then false on a repeat, while addUnique("b",
        // 1) is true again.
        Set<T> set = seen.get(key);
        if (set == null) {
            set = new HashSet<>();
            set.add(value);
            seen.put(key, set);
            return true;
        }

        if (set.contains(value)) {
            return false;
        } else {
            set.add(value);
            return true;
        }
    }

    /**
     * Same as addUnique.
     */
    public final boolean collect(@NonNull E key, @NonNull T value) {
        return addUnique(key, value);
    }
}
