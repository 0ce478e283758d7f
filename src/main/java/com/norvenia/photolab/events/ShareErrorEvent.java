package com.norvenia.photolab.events;

/**
 * Rendering the files for a share failed.
 */
public class ShareErrorEvent extends BaseErrorEvent {

    public ShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }
}
