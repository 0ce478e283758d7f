package com.norvenia.photolab.events;

/**
 * The number of comments of a composition (docId) changed.
 */
public class CommentsCountChangedEvent {

    public final long docId;
    public final int count;

    public CommentsCountChangedEvent(long docId, int count) {
        this.docId = docId;
        this.count = count;
    }
}
