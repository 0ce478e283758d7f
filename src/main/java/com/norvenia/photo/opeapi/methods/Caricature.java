/*
 * Request step whose params hold a caricature type; the animated flag switches the method name
 * between its animated and plain forms.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.Locale;

public class Caricature extends AnimationAvailableMethod {

	public final String type;

	public Caricature(String type, boolean animated) {
		super(animated);
		this.type = type;
	}

	@Override
	public final String getName() {
		return this.animated ? "animated_caricature" : "caricature";
	}

	@Override
	public final String getParams() {
		return String.format(Locale.US, "type=%s;", type);
	}
}
