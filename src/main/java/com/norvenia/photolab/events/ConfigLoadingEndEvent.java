package com.norvenia.photolab.events;

/**
 * Loading the remote config ended; configChanged tells whether a new config was stored.
 */
public class ConfigLoadingEndEvent {

    public final boolean configChanged;

    public ConfigLoadingEndEvent(boolean configChanged) {
        this.configChanged = configChanged;
    }
}
