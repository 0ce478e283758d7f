/*
 * Two factory helpers: one makes an unbounded priority queue ordered by the given comparator, and
 * one makes a spliterator over a collection with a fixed set of characteristic flags.
 */
package unnamed;

import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Spliterator;
import java.util.Spliterators;

public final class CollectionFactories {
    public static PriorityQueue newPriorityQueue(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static Spliterator spliteratorOf(Collection collection) {
        return Spliterators.spliterator(collection, 1296);
    }
}
