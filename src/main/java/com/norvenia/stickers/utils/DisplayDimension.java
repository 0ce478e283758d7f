package com.norvenia.stickers.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels, shared by the editors. The values start from the system display
 * metrics, so they are usable before any screen calls {@link #init}; init replaces them with the
 * real size of the display (system bars included) once an activity has measured it.
 */
public class DisplayDimension {

    /** Set by the first activity that stored the real display size. */
    public static boolean initialized;

    /** Pixels of the short side: the painters' unit stroke sizes are relative to it. */
    public static float density;
    /** Physical diagonal of the display in inches. */
    public static float diagonalInches;

    /** Display width and height as measured at init, in that orientation. */
    public static int displayWidth;
    public static int displayHeight;
    public static int width;
    public static int height;
    public static int screenWidth;

    /** Orientation-independent sides. */
    public static int longSide;
    public static int shortSide;
    public static int maxSide;
    public static int minSide;
    public static int landscapeWidth;
    public static int portraitWidth;

    /** Side of the square area the editors lay content out on: the short side. */
    public static int screenSize;
    public static int displaySize;
    public static int contentSize;
    /** Largest side a full-screen image needs: the long side. */
    public static int maxSize;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        set(metrics, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Stores the display size x by y (pixels) measured with the given metrics, e.g. 1080 x 2340
     * gives a short side of 1080 and a long side of 2340 in either orientation.
     */
    public static void init(DisplayMetrics metrics, int x, int y) {
        set(metrics, x, y);
    }

    private static void set(DisplayMetrics metrics, int x, int y) {
        density = Math.min(x, y);
        displayWidth = x;
        displayHeight = y;
        width = x;
        height = y;
        screenWidth = x;

        longSide = Math.max(x, y);
        shortSide = Math.min(x, y);
        maxSide = longSide;
        minSide = shortSide;
        landscapeWidth = longSide;
        portraitWidth = shortSide;

        screenSize = shortSide;
        displaySize = shortSide;
        contentSize = shortSide;
        maxSize = longSide;

        float xdpi = metrics.xdpi > 0 ? metrics.xdpi : metrics.densityDpi;
        float ydpi = metrics.ydpi > 0 ? metrics.ydpi : metrics.densityDpi;
        if (xdpi > 0 && ydpi > 0) {
            double w = x / xdpi;
            double h = y / ydpi;
            diagonalInches = (float) Math.sqrt(w * w + h * h);
        }
    }
}
