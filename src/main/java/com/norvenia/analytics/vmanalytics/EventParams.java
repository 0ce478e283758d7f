/*
 * Collects analytics event parameters as string key/value pairs and prints them. Each static
 * factory makes a fresh EventParams and returns an inner Builder bound to it. The put methods
 * write straight into that instance's map, turning ints, longs, booleans and objects into text.
 * build and every getter return that same object, not a copy.
 */
package com.norvenia.analytics.vmanalytics;

import java.util.HashMap;
import java.util.Map;

public class EventParams {
    /**
     * A single shared instance whose map is public and mutable, so anything put into it would be
     * seen by every later user of DEFAULT and EMPTY.
     */
    public static final EventParams DEFAULT = new EventParams();
    public final HashMap<String, String> params = new HashMap<>();

    public static Builder newParamBuilder() {
        // Qualified inner creation: the new EventParams becomes the Builder's enclosing instance,
        // which all its puts write to.
        return new EventParams().new Builder();
    }

    /**
     * An empty instance, like DEFAULT; callers must not put into it.
     */
    public static final EventParams EMPTY = DEFAULT;

    public static Builder builder() {
        return newParamBuilder();
    }

    public static Builder newBuilder() {
        return newParamBuilder();
    }

    public static Builder newEventParams() {
        return newParamBuilder();
    }

    /**
     * Writes the params as {key = value, ...}. Entries a=1 and b=2 give {a = 1, b = 2}, in HashMap
     * iteration order, which is unspecified; an empty map gives {}.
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


    /**
     * Holds no state of its own: it reaches the enclosing EventParams, and each put returns this
     * so that calls chain.
     */
    public class Builder {

        /**
         * The params being built; callers read them under each of these names.
         */
        public final EventParams eventParams = EventParams.this;
        public final EventParams params = EventParams.this;

        /**
         * Returns the very instance being filled, so puts made through the builder after build
         * still change the returned params.
         */
        public final EventParams build() {
            return EventParams.this;
        }

        public final EventParams create() {
            return EventParams.this;
        }

        public final EventParams getEventParams() {
            return EventParams.this;
        }

        public final EventParams getParams() {
            return EventParams.this;
        }

        /**
         * Stores the value as its decimal text, so 42 becomes "42"; the other int overloads and
         * aliases end here.
         */
        public final Builder putInt(int val, String key) {
            EventParams.this.params.put(key, Integer.toString(val));
            return this;
        }

        /** The same, with the key first, as some callers write it. */
        public final Builder putInt(String key, int val) {
            return putInt(val, key);
        }

        public final Builder putString(String key, String val) {
            // A null or empty value is not stored, so any value already under the key stays as it
            // was.
            if (val != null && !val.equals(""))
                EventParams.this.params.put(key, val);
            return this;
        }

        public final Builder putBoolean(String key, boolean val) {
            // Booleans are encoded as "1" for true and "0" for false.
            EventParams.this.params.put(key, val ? "1" : "0");
            return this;
        }

        /** The same, with the value first, as about half of the callers write it. */
        public final Builder putBoolean(boolean val, String key) {
            return putBoolean(key, val);
        }

        public final Builder putLong(long val, String key) {
            EventParams.this.params.put(key, Long.toString(val));
            return this;
        }

        /** The same, with the key first, as some callers write it. */
        public final Builder putLong(String key, long val) {
            return putLong(val, key);
        }

        public final Builder putObject(Object val, String key) {
            // Any object is stored by its toString, so a Long 7 becomes "7"; null is skipped and
            // leaves the key untouched.
            if (val != null)
                EventParams.this.params.put(key, val.toString());
            return this;
        }

        // Other names callers use for the same puts.

        public final Builder put(String key, String val) {
            return putString(key, val);
        }

        public final Builder param(String key, String val) {
            return putString(key, val);
        }

        public final Builder putParam(String key, String val) {
            return putString(key, val);
        }

        public final Builder add(String key, String val) {
            return putString(key, val);
        }

        public final Builder add(int val, String key) {
            return putInt(val, key);
        }

        public final Builder add(long val, String key) {
            return putLong(val, key);
        }

        public final Builder putValue(int val, String key) {
            return putInt(val, key);
        }

        /**
         * A null value is skipped.
         */
        public final Builder putInteger(Integer val, String key) {
            return putObject(val, key);
        }

        public final Builder putNullableInt(Integer val, String key) {
            return putObject(val, key);
        }

        public final Builder putNullableLong(Long val, String key) {
            return putObject(val, key);
        }

        public final Builder setString(String key, String val) {
            return putString(key, val);
        }

        public final Builder setBoolean(String key, boolean val) {
            return putBoolean(key, val);
        }
    }
}
