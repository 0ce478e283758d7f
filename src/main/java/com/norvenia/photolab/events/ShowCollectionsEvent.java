package com.norvenia.photolab.events;

/**
 * The collections screen should be shown.
 */
public class ShowCollectionsEvent {
}
