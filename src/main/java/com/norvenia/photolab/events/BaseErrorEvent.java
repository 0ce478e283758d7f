package com.norvenia.photolab.events;

/**
 * A session event that carries the error that ended the session's work.
 */
public class BaseErrorEvent extends BaseEvent {

    public final Throwable error;

    public BaseErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sessionId=" + sessionId + ", error=" + error + "}";
    }
}
