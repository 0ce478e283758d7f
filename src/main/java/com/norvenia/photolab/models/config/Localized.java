package com.norvenia.photolab.models.config;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * A config value given per language, read by Gson from a JSON object such as
 * {"en": {...}, "ru": {...}, "pt-BR": {...}}. Keys are language tags, with or without a country.
 */
public class Localized<T> extends HashMap<String, T> {

    public static final String DEFAULT_LANGUAGE = "en";

    public Localized() {
    }

    /**
     * The value for the context's locale. Tried in order: language with country ("pt-BR", "pt_BR",
     * case ignored), the language alone ("pt"), the default language "en", and then the first
     * non-null value. Null only when the map holds no value at all.
     */
    public T getLocalized(Context context) {
        return getLocalized(getLocale(context));
    }

    public T getLocalized(Locale locale) {
        if (isEmpty()) {
            return null;
        }
        if (locale != null) {
            final String language = locale.getLanguage();
            final String country = locale.getCountry();
            if (!TextUtils.isEmpty(language)) {
                if (!TextUtils.isEmpty(country)) {
                    T value = findIgnoreCase(language + "-" + country);
                    if (value == null) {
                        value = findIgnoreCase(language + "_" + country);
                    }
                    if (value != null) {
                        return value;
                    }
                }
                T value = findIgnoreCase(language);
                if (value != null) {
                    return value;
                }
            }
        }
        return getDefault();
    }

    /**
     * The "en" value, or else the first non-null one.
     */
    public T getDefault() {
        T value = findIgnoreCase(DEFAULT_LANGUAGE);
        if (value != null) {
            return value;
        }
        for (T each : values()) {
            if (each != null) {
                return each;
            }
        }
        return null;
    }

    private T findIgnoreCase(String key) {
        T value = get(key);
        if (value != null) {
            return value;
        }
        for (Entry<String, T> entry : entrySet()) {
            if (entry.getValue() != null && key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
        return locale != null ? locale : Locale.getDefault();
    }
}
