package com.norvenia.photolab.exceptions;

/**
 * The server answered successfully but with a body that can't be used (missing or empty).
 * Not an IOException, so it is told apart from connection errors.
 */
public class IllegalServerAnswer extends RuntimeException {
}
