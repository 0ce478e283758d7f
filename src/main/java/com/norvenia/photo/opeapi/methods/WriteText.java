/*
 * Request step named "write_text"; subclasses build its params from the stored text.
 */
package com.norvenia.photo.opeapi.methods;

public abstract class WriteText extends BaseMethod {

	public final String text;

	public WriteText(String text) {
		this.text = text;
	}

	@Override
	public final String getName() {
		return "write_text";
	}

}
