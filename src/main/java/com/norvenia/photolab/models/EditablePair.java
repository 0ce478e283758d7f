/*
 * Holds two values together and compares and hashes them by both, with only the first open to
 * change after construction.
 */
package com.norvenia.photolab.models;

import java.util.Objects;

/**
 * A pair whose first value can be replaced; destructures as (first, second) in Kotlin.
 */
public class EditablePair<A, B> {

    private A first;
    private final B second;

    public EditablePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    public A component1() {
        return first;
    }

    public B component2() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means a subclass instance never equals a plain EditablePair holding
        // the same values.
        if (o == null || getClass() != o.getClass()) return false;
        EditablePair<?, ?> that = (EditablePair<?, ?>) o;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        // The hash follows the current first value, so setFirst changes the hash of a pair already
        // stored in a hash-based collection.
        return Objects.hash(first, second);
    }
}
