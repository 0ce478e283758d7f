package com.norvenia.photolab.events;

/**
 * Caching or uploading the photos of a session failed. Posted sticky, so a screen that registers
 * later still sees it.
 */
public class UploaderError extends BaseErrorEvent {

    public UploaderError(double sessionId, Throwable error) {
        super(sessionId, error);
    }

    /**
     * Kotlin callers read the error as throwable.
     */
    public final Throwable getThrowable() {
        return error;
    }
}
