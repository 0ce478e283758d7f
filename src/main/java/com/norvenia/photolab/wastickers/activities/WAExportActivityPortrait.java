/*
 * Subclass with no added behavior, reusing the whole export screen as a separate activity type.
 */
package com.norvenia.photolab.wastickers.activities;

public class WAExportActivityPortrait extends WAExportActivity {

}
