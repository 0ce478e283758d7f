package com.norvenia.photolab.exceptions;

import android.content.ActivityNotFoundException;

/**
 * No installed app handles the pick-image intent.
 */
public class GalleryAppNotFoundException extends ActivityNotFoundException {
}
