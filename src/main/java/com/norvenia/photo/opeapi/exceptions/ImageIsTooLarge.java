package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's image-too-large response, code -6.
 */
public class ImageIsTooLarge extends OpeApiException {

	public static final int ERROR_CODE = -6;

	public ImageIsTooLarge(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
