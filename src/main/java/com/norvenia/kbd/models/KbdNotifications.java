package com.norvenia.kbd.models;

/**
 * Base of the notifications section of the config ({@code Settings.Notifications}); the section's
 * fields are declared by the subclass.
 */
public class KbdNotifications {
}
