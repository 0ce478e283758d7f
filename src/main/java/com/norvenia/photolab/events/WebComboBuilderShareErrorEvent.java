package com.norvenia.photolab.events;

/**
 * Uploading a constructor combo for the web combo builder failed.
 */
public class WebComboBuilderShareErrorEvent extends BaseErrorEvent {

    public WebComboBuilderShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }
}
