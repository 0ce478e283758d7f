package com.norvenia.photolab.exceptions;

/**
 * Processing can't start because none of the chosen photos was uploaded.
 */
public class NoPhotoUploadedException extends Exception {
}
