package com.norvenia.stickers.events;

/** Asks a screen that has a snackbar parent to show the message. */
public class ShowSnackbarEvent {

    public final String message;
    public final boolean shortDuration;

    public ShowSnackbarEvent(String message, boolean shortDuration) {
        this.message = message;
        this.shortDuration = shortDuration;
    }
}
