package com.norvenia.photolab.events;

/**
 * The error of one constructor step, kept by the constructor model at the step's index.
 */
public class ConstructorProcessingErrorEvent extends BaseErrorEvent {

    public ConstructorProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }
}
