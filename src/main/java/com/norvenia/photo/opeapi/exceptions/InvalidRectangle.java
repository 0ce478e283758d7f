package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's invalid-rectangle response, code -1001.
 */
public class InvalidRectangle extends OpeApiException {

	public static final int ERROR_CODE = -1001;

	public InvalidRectangle(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
