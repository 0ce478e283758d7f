package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;

/**
 * The web step of a processing session succeeded; processing resumes from this state.
 */
public class WebProcessingResultEvent extends BaseEvent {

    public final ProcessorStateData processorStateData;

    public WebProcessingResultEvent(double sessionId, ProcessorStateData processorStateData) {
        super(sessionId);
        this.processorStateData = processorStateData;
    }
}
