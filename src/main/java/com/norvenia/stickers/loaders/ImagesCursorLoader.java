/*
 * Loads an ImageSource's cursor through BasicCursorLoader and falls back to a default query when
 * the source denies access.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Supplies the cursor that ImageSource.query returns for the given extras.
 */
public class ImagesCursorLoader extends BasicCursorLoader<ImageSource> {

    public final Bundle extras;

    public ImagesCursorLoader(Context context, ImageSource from, Bundle extras) {
        super(context, from);
        this.extras = extras;
    }

    /**
     * Only a SecurityException from the source is caught: it is logged and replaced by the
     * UtilsCommon.getFallbackQuery result on the app's ContentResolver; other exceptions
     * propagate.
     */
    @Override
    public Cursor loadCursor(ImageSource from) {
        Cursor cursor;
        try {
            cursor = from.query(getContext(), extras);
        } catch (SecurityException e) {
            e.printStackTrace();
            // some external provider not granted access and throws
            cursor = UtilsCommon.query(getContext().getContentResolver(), UtilsCommon.getFallbackQuery());
        }
        return cursor;
    }
}
