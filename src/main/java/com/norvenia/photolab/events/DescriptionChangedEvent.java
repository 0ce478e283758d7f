package com.norvenia.photolab.events;

/**
 * The description of a composition (docId) changed; an empty one means it was deleted.
 */
public class DescriptionChangedEvent {

    public final long docId;
    public final String description;

    public DescriptionChangedEvent(long docId, String description) {
        this.docId = docId;
        this.description = description;
    }
}
