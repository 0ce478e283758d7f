package com.norvenia.photolab.exceptions;

/**
 * The server refused the request for a licence reason.
 */
public class LicenceException extends Exception {
}
