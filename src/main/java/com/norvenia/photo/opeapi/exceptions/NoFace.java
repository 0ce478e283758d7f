/*
 * Exception for the error code -1000, with "No face" as its default description.
 */
package com.norvenia.photo.opeapi.exceptions;

public class NoFace extends OpeApiException {

	public static final int ERROR_CODE = -1000;

	public NoFace(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}

	public NoFace() {
		this("No face");
	}
}
