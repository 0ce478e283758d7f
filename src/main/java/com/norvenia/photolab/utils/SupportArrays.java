/*
 * Copies into a new array of the given length and type, made directly for Object[] and
 * reflectively otherwise; a shorter length truncates, and extra slots stay null.
 */
package com.norvenia.photolab.utils;

import java.lang.reflect.Array;

public class SupportArrays {

    public static <T, U> T[] copyOfArray(U[] original, int newLength, Class<? extends T[]> newType) {
        T[] copy = ((Class<?>) newType == Object[].class)
                ? (T[]) new Object[newLength]
                : (T[]) Array.newInstance(newType.getComponentType(), newLength);

        System.arraycopy(original, 0, copy, 0,
                Math.min(original.length, newLength));
        return copy;
    }
}
