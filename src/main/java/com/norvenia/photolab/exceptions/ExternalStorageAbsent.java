package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * External storage is not mounted, so a file there can't be read or written.
 */
public class ExternalStorageAbsent extends IOException {
}
