package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's bad-image response, code -1002.
 */
public class BadImage extends OpeApiException {

	public static final int ERROR_CODE = -1002;

	/**
	 * The models the failed step was run on, set by the processor before rethrowing.
	 */
	public String uri;

	public BadImage(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
