/*
 * Write-text step whose params join its text element with fixed coordinates, format, white colour
 * and font. The text it passes up is null.
 */
package com.norvenia.photo.opeapi.methods;

import com.norvenia.photo.opeapi.XmlBuilder;

public class WhiteMark extends WriteText {
	protected WhiteMark() {
		super(null);
	}

	@Override
	public final String getParams() {
		return XmlBuilder.textElement(this.text) +
				"tl=(0.95,0.5);tr=(0.95,0.01);bl=(0.99,0.5);br=(0.99,0.01);" +
				"format=6;red=255;green=255;blue=255;font=Segoe UI";
	}

}
