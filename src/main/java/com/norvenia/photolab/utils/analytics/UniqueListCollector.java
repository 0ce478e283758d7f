package com.norvenia.photolab.utils.analytics;

import android.text.TextUtils;

import java.util.HashSet;

/**
 * Collects values into a comma separated list, each value once for the life of the collector.
 * When the list would grow past 200 characters it is sent first.
 */
public class UniqueListCollector extends ListCollector {

    public static final int MAX_LENGTH = 200;

    public final HashSet<String> collected = new HashSet<>();

    public UniqueListCollector() {
        super();
    }

    public final void collect(SendResolver resolver, String value) {
        if (TextUtils.isEmpty(value) || !collected.add(value)) {
            return;
        }
        StringBuilder builder = builders[0];
        if (builder.length() > 0 && builder.length() + 1 + value.length() > MAX_LENGTH) {
            flush(resolver);
        }
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(value);
    }
}
