package com.norvenia.stickers.models;

/**
 * The Exif data of a saved collage; the collage processor writes none yet, so it holds nothing.
 */
public class ExifData {
    public ExifData() {
    }
}
