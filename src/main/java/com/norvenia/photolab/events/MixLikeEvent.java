package com.norvenia.photolab.events;

/**
 * The like state of a composition changed.
 */
public class MixLikeEvent {

    public final long id;
    public final int likes;
    public final boolean liked;

    public MixLikeEvent(long id, int likes, boolean liked) {
        this.id = id;
        this.likes = likes;
        this.liked = liked;
    }
}
