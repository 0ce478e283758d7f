package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * The data read is not an image that can be decoded.
 */
public class InvalidImageException extends IOException {
}
