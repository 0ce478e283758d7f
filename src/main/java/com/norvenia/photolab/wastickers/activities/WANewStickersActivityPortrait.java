/*
 * Portrait variant of the new-stickers screen, adding no behaviour.
 */
package com.norvenia.photolab.wastickers.activities;

public class WANewStickersActivityPortrait extends WANewStickersActivity {}
