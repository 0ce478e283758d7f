/*
 * Passes a bitmap to the native ImageBlur routine when the radius is at least 1 and ImageBlur.a is
 * false. Any Throwable is printed and reported to crash analytics.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;

import net.qiujuer.imageblurring.jni.ImageBlur;

public class BlurHelper {

    public static void blur(Bitmap bitmap, int radius) {
        System.currentTimeMillis();
        int r = (int) (float) radius;
        if (r >= 1 && !ImageBlur.a) {
            try {
                ImageBlur.blurBitMap(bitmap, r);
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsHelper.reportError(e);
            }
        }
    }

}
