package com.norvenia.photolab.exceptions;

import android.content.ActivityNotFoundException;

/**
 * No installed app handles the image-capture intent.
 */
public class CameraAppNotFoundException extends ActivityNotFoundException {
}
