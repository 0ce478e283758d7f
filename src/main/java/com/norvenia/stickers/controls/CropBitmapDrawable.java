/*
 * Adds nothing to BitmapDrawable except the constant DEFAULT_FLAG, which is 0.
 */
package com.norvenia.stickers.controls;

import android.graphics.drawable.BitmapDrawable;

public class CropBitmapDrawable extends BitmapDrawable {

    public static final int DEFAULT_FLAG = 0;
}
