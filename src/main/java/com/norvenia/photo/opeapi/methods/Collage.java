/*
 * Collage request step whose params string joins the template name, any extra text, each option
 * entry and an animation marker.
 */
package com.norvenia.photo.opeapi.methods;

import android.os.Bundle;
import android.text.TextUtils;

import com.norvenia.photo.opeapi.XmlBuilder;
import com.norvenia.stickers.utils.UtilsCommon;

public class Collage extends AnimationAvailableMethod {

	public final String templateName;
	public final String extraText;
	public final Bundle options;

	public Collage(Bundle options, String templateName, String extraText, boolean animated) {
		super(animated);
		this.templateName = templateName;
		this.extraText = extraText;
		this.options = options;
	}

	@Override
	public final String getName() {
		return "collage";
	}

	@Override
	public final String getParams() {
		StringBuilder result = new StringBuilder("template_name=" + this.templateName + ";");

		// Null or empty extra text adds nothing, so the params can be just the template part.
		if (!TextUtils.isEmpty(this.extraText)) {
			result.append(XmlBuilder.textElement(this.extraText));
		}

		if (!UtilsCommon.isEmptyBundle(options)) {
			// Each bundle entry becomes an attribute named by its key, and the stored value is
			// passed on as a plain object.
			for (String param : this.options.keySet()) {
				result.append(XmlBuilder.attribute(options.get(param), param));
			}
		}

		// The animation attribute is added only when the flag is true; a false flag leaves it out
		// rather than writing false.
		if (this.animated) {
			result.append(XmlBuilder.attribute(this.animated, "animation"));
		}

		return result.toString();
	}
}
