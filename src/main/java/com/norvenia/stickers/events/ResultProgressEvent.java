package com.norvenia.stickers.events;

/** Rendering of the stickers result is in progress. */
public class ResultProgressEvent {
}
