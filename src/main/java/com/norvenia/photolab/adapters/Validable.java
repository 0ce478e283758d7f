package com.norvenia.photolab.adapters;

/**
 * An adapter that may not have its data yet; a pager does not react to swipes until it is valid.
 */
public interface Validable {

    boolean isValid();
}
