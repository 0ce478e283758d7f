package com.norvenia.stickers.video;

import android.graphics.Point;

/**
 * Sizes for the H.264 encoder.
 */
public class VideoUtils {
    /**
     * Longest and shortest sides the encoded video may have (1080p).
     */
    public static final int MAX_LONG_SIDE = 1920;
    public static final int MAX_SHORT_SIDE = 1080;

    /**
     * The size a width x height picture is encoded at: scaled down, keeping its aspect, to fit
     * 1920x1080 in either orientation, then each side rounded down to a multiple of 16 as AVC
     * encoders want. For example 3000x2000 gives 1616x1072, and 720x1280 stays 720x1280.
     */
    public static Point getOutputSize(int width, int height) {
        final int longSide = Math.max(width, height);
        final int shortSide = Math.min(width, height);
        float scale = 1f;
        if (longSide > MAX_LONG_SIDE) {
            scale = MAX_LONG_SIDE / (float) longSide;
        }
        if (shortSide * scale > MAX_SHORT_SIDE) {
            scale = MAX_SHORT_SIDE / (float) shortSide;
        }
        final int w = Math.max(16, ((int) (width * scale)) / 16 * 16);
        final int h = Math.max(16, ((int) (height * scale)) / 16 * 16);
        return new Point(w, h);
    }
}
