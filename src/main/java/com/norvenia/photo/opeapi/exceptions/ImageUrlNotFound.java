package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's image-url-not-found response, code -2.
 */
public class ImageUrlNotFound extends OpeApiException {

	public static final int ERROR_CODE = -2;

	public ImageUrlNotFound(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
