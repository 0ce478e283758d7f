package com.norvenia.stickers.events;

/** Progress of a sticker collection download: progress of max stickers loaded. */
public class StickLoadProgressEvent {

    public final int max;
    public final int progress;

    public StickLoadProgressEvent(int max, int progress) {
        this.max = max;
        this.progress = progress;
    }
}
