package com.norvenia.photolab.events;

/**
 * A repost of the open composition was created.
 */
public class NewRepostEvent {
}
