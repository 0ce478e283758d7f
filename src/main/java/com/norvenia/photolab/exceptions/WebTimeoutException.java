/*
 * Marks a timeout as its own IOException type, with no extra data.
 */
package com.norvenia.photolab.exceptions;

import java.io.IOException;

public class WebTimeoutException extends IOException {
}
