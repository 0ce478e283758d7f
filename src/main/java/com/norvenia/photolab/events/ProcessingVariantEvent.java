package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;

/**
 * Processing stopped at a step that offers variants; the state lets the chosen variant resume it.
 * Receivers read the state as stateData, processorState or data.
 */
public class ProcessingVariantEvent extends BaseEvent {

    public final ProcessorStateData stateData;
    public final ProcessorStateData processorState;
    public final ProcessorStateData data;

    public ProcessingVariantEvent(double sessionId, ProcessorStateData stateData) {
        super(sessionId);
        this.stateData = stateData;
        this.processorState = stateData;
        this.data = stateData;
    }

    /**
     * Kotlin callers read the state as variants.
     */
    public final ProcessorStateData getVariants() {
        return stateData;
    }

    @Override
    public String toString() {
        return "ProcessingVariantEvent{sessionId=" + sessionId + "}";
    }
}
