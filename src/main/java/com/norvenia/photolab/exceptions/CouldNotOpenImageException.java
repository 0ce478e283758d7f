package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * An image file could not be opened, written or moved into place.
 */
public class CouldNotOpenImageException extends IOException {
}
