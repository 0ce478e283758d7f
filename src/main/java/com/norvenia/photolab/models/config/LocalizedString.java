package com.norvenia.photolab.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.models.gson.Helper;

import java.util.Locale;

/**
 * A text given per language, such as {"en": "Cartoon", "ru": "Мультфильм"}. The database keeps it
 * as that JSON text (getJson), and the static helpers localize such JSON text again.
 */
public class LocalizedString extends Localized<String> {

    public LocalizedString() {
    }

    /**
     * JSON object text, written with the config Gson.
     */
    public String getJson() {
        return Helper.getConfigGson().toJson(this);
    }

    /**
     * Every non-empty value lowercased and joined by spaces, for keyword search. Values repeated
     * in several languages are kept once.
     */
    public String getRawLowercaseString() {
        StringBuilder sb = new StringBuilder();
        for (String value : values()) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            String lower = value.toLowerCase(Locale.ROOT);
            if (sb.indexOf(lower) >= 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lower);
        }
        return sb.toString();
    }

    /**
     * Parses JSON object text. Null for empty text or text that is not a JSON object of strings.
     */
    public static LocalizedString fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        String trimmed = json.trim();
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            return Helper.getConfigGson().fromJson(trimmed, LocalizedString.class);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Text for the context's locale from the JSON text, or "" when there is none.
     */
    public static String getLocalized(Context context, String json) {
        return getLocalized(context, json, false);
    }

    /**
     * As getLocalized(Context, String), but with sourceAsFallback the given text itself (or "" for
     * null) is returned when it holds no JSON translations, so plain titles show as they are.
     */
    public static String getLocalized(Context context, String json, boolean sourceAsFallback) {
        LocalizedString localized = fromJson(json);
        String value = localized != null ? localized.getLocalized(context) : null;
        if (value != null) {
            return value;
        }
        return sourceAsFallback && json != null && localized == null ? json : "";
    }

    public static String getLocalized(Context context, LocalizedString text) {
        String value = text != null ? text.getLocalized(context) : null;
        return value != null ? value : "";
    }

    /**
     * The default-language ("en") text of the JSON text, or ""; see getLocalized for
     * sourceAsFallback.
     */
    public static String getDefault(String json, boolean sourceAsFallback) {
        LocalizedString localized = fromJson(json);
        String value = localized != null ? localized.getDefault() : null;
        if (value != null) {
            return value;
        }
        return sourceAsFallback && json != null && localized == null ? json : "";
    }
}
