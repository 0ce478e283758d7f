package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's another-photo response, code -1011.
 */
public class AnotherPhoto extends OpeApiException {

	public static final int ERROR_CODE = -1011;

	public AnotherPhoto(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
