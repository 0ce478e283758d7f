package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;

/**
 * Processing needs a web step; the state lets it resume once the web page is done. Receivers read
 * the state as stateData, processorState or data.
 */
public class WebProcessingEvent extends BaseEvent {

    public final ProcessorStateData stateData;
    public final ProcessorStateData processorState;
    public final ProcessorStateData data;

    public WebProcessingEvent(double sessionId, ProcessorStateData stateData) {
        super(sessionId);
        this.stateData = stateData;
        this.processorState = stateData;
        this.data = stateData;
    }
}
