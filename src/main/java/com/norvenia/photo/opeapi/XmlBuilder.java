/*
 * Formats "name=value;" fragments. Text is Base64-encoded without wrapping or padding, so its
 * output cannot contain ';' or '='.
 */
package com.norvenia.photo.opeapi;

import android.util.Base64;

public class XmlBuilder {

    public static String textElement(String text) {
        text = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        // Attribute values are inserted as-is, unlike text.
        return "text=" + text + ";";
    }

    public static String attribute(Object attr, String name) {
        return name + "=" + String.valueOf(attr) + ";";
    }

}
