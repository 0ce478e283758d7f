/*
 * Gson deserializer that reads a JSON number as a Boolean, with any nonzero value as true and 0 as
 * false; a missing or JSON null element becomes null.
 */
package com.norvenia.photolab.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class IntToBooleanDeserializer implements JsonDeserializer {
    public static IntToBooleanDeserializer instance;

    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Non-numeric input makes getAsInt throw, though a numeric string such as "2" still parses
        // and gives true.
        return (jsonElement == null || (jsonElement instanceof JsonNull)) ? null : Boolean.valueOf(jsonElement.getAsInt() != 0);
    }
}
