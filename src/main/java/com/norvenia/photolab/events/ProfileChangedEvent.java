package com.norvenia.photolab.events;

/**
 * The signed-in user's profile changed.
 */
public class ProfileChangedEvent {
}
