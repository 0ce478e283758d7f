/*
 * Gson serializer that writes a Boolean as the number 1 or 0, and a null Boolean as JSON null.
 */
package com.norvenia.photolab.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BooleanToIntSerializer implements JsonSerializer {
    public static BooleanToIntSerializer instance;

    @Override
    public final JsonElement serialize(Object obj, Type type, JsonSerializationContext jsonSerializationContext) {
        // The cast expects Gson to pass only Boolean values here; any other type throws
        // ClassCastException.
        Boolean bool = (Boolean) obj;
        return bool == null ? JsonNull.INSTANCE : new JsonPrimitive(Integer.valueOf(bool.booleanValue() ? 1 : 0));
    }
}
