package com.norvenia.stickers.events;

/** Rendering or saving the stickers result failed. */
public class ResultErrorEvent {
}
