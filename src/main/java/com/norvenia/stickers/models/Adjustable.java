package com.norvenia.stickers.models;

/**
 * A background drawable with one user adjustment (such as brightness or pattern scale).
 */
public interface Adjustable {
    void setValue(float value);
}
