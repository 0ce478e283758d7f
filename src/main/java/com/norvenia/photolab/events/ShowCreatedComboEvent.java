package com.norvenia.photolab.events;

/**
 * The combo just created should be shown.
 */
public class ShowCreatedComboEvent {
}
