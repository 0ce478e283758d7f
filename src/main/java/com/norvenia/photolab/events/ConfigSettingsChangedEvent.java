package com.norvenia.photolab.events;

/**
 * The settings of the remote config changed.
 */
public class ConfigSettingsChangedEvent {
}
