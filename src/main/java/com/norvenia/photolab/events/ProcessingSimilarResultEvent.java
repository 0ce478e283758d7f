package com.norvenia.photolab.events;

import com.norvenia.photolab.models.TypedContent;

import java.util.List;

/**
 * Similar compositions found for the photo of a session.
 */
public class ProcessingSimilarResultEvent extends BaseEvent {

    public final List<TypedContent> items;

    public ProcessingSimilarResultEvent(double sessionId, List<TypedContent> items) {
        super(sessionId);
        this.items = items;
    }
}
