/*
 * Base request step: toXml wraps the subclass's name and params in two indented XML lines.
 */
package com.norvenia.photo.opeapi.methods;

public abstract class BaseMethod {

	public abstract String getName();

	public abstract String getParams();

	public String toXml() {
		return "  <name>" + this.getName() + "</name>\n" + "  <params>" + getParams() + "</params>\n";
	}
}
