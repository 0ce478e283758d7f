package com.norvenia.analytics.vmanalytics;

import java.util.HashMap;
import java.util.Map;

public class EventParams {
    /**
     * Shared instance. Anything put into its params is seen by every caller that uses DEFAULT.
     */
    public static final EventParams DEFAULT = new EventParams();
    public final HashMap<String, String> params = new HashMap<>();

    public static Builder newParamBuilder() {
        return new EventParams().new Builder();
    }

    /**
     * Writes "{k1 = v1, k2 = v2}", and an empty map gives "{}". Entry order follows HashMap
     * iteration, not insertion.
     */
    public final void appendTo(StringBuilder builder) {
        builder.append("{");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey());
            builder.append(" = ");
            builder.append(entry.getValue());
            builder.append(", ");
        }
        // drop the trailing ", " after the last entry
        if (!params.isEmpty()) builder.setLength(builder.length() - 2);
        builder.append('}');
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(20 * params.size());
        appendTo(builder);

        return builder.toString();
    }


    public class Builder {

        /**
         * The value comes first and the key second, unlike putString and putBoolean.
         */
        public final void putInt(int val, String key) {
            params.put(key, Integer.toString(val));
        }

        public final void putString(String key, String val) {
            // A null or empty value is skipped, so any earlier value for the key stays in place.
            if (val != null && !val.equals(""))
                params.put(key, val);
        }

        public final void putBoolean(String key, boolean val) {
            // Booleans are stored as "1" or "0".
            params.put(key, val ? "1" : "0");
        }

        public final void putLong(long val, String key) {
            params.put(key, Long.toString(val));
        }

        public final void putObject(Object val, String key) {
            if (val != null)
                params.put(key, val.toString());
        }
    }
}
