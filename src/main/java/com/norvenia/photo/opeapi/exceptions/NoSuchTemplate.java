package com.norvenia.photo.opeapi.exceptions;

/**
 * Error type for the API's no-such-template response, code -1003.
 */
public class NoSuchTemplate extends OpeApiException {

	public static final int ERROR_CODE = -1003;

	/**
	 * The effect (step session key) that was not found, set by the processor before rethrowing.
	 */
	public String effectName;

	public NoSuchTemplate(String detailedMessage) {
		super(Integer.toString(ERROR_CODE), detailedMessage);
	}
}
