package com.norvenia.photolab.events;

/**
 * A new analytics session started.
 */
public class NewSessionEvent {
}
