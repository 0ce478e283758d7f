/*
 * Portrait variant of the stickers screen, adding no behaviour.
 */
package com.norvenia.photolab.wastickers.activities;

public class WAStickersActivityPortrait extends WAStickersActivity {
}
