package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's mouth-closed response, code -1010.
 */
public class MouthClosed extends OpeApiException {

	public static final int ERROR_CODE = -1010;

	public MouthClosed(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
