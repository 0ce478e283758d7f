package com.norvenia.stickers.events;

/** The stickers result was rendered and saved. */
public class ResultEvent {
}
