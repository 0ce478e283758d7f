package com.norvenia.photolab.events;

/**
 * A constructor combo was uploaded for the web combo builder; url opens it.
 */
public class WebComboBuilderShareEvent extends BaseEvent {

    public final String url;

    public WebComboBuilderShareEvent(String url, double sessionId) {
        super(sessionId);
        this.url = url;
    }
}
