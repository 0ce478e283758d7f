package com.norvenia.photolab.fragments;

/**
 * Holder that gives a feed's retry click the feed fragment as outer.
 */
public class FeedFragmentHolder {

    public final FeedFragment outer;

    public FeedFragmentHolder(FeedFragment outer) {
        this.outer = outer;
    }
}
