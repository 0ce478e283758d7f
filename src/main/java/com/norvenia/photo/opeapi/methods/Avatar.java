/*
 * Request step named "animated_effect" that always reports itself animated and sends one template
 * name as its params.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.Locale;

public class Avatar extends AnimationAvailableMethod {

	public final static String METHOD_NAME = "animated_effect";

	public final String templateName;

	public final boolean hasAnimationFormat;
	public final int animationFormat;

	public Avatar(String templateName) {
		super(true);
		this.templateName = templateName;
		// The format flag is always false here, so toXml adds no animation_format element and the
		// value 3 is never sent.
		hasAnimationFormat = false;
		animationFormat = 3;
	}

	@Override
	public final String getName() {
		return METHOD_NAME;
	}

	@Override
	public final String getParams() {
		// For example, template "x" gives "template_name=x;".
		return String.format(Locale.US, "template_name=%s;", templateName);
	}

	@Override
	public final String toXml() {
		return super.toXml() + (hasAnimationFormat ?
				"  <animation_format>mpgx" + animationFormat + "</animation_format>\n" : "");
	}
}
