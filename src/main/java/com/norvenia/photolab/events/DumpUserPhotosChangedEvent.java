package com.norvenia.photolab.events;

/**
 * The setting to remove the user's photos from the server changed.
 */
public class DumpUserPhotosChangedEvent {
}
