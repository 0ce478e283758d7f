// Stand-in for net.qiujuer.imageblurring.jni.ImageBlur (qiujuer's Genius ImageBlurring, not served by any registry).
package net.qiujuer.imageblurring.jni;

import android.graphics.Bitmap;

/** Blurs a mutable bitmap in place: three box-blur passes per axis, close to a Gaussian. */
public final class ImageBlur {
    /** Read by the caller, which skips the blur when set; the Java blur is always available. */
    public static boolean a;

    private ImageBlur() {
    }

    public static void blurBitMap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (radius < 1 || w == 0 || h == 0) {
            return;
        }
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, 1, w);  // rows
            boxBlur(tmp, pixels, h, w, radius, w, 1);  // columns
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Box-blurs lines of len pixels, count lines, reading src and writing dst. Pixels of a line are
     * step apart and lines start lineStep apart. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int len, int count, int r, int step, int lineStep) {
        int div = 2 * r + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, len) * step];
                sa += p >>> 24;
                sr += (p >> 16) & 0xFF;
                sg += (p >> 8) & 0xFF;
                sb += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int in = src[base + clamp(i + r + 1, len) * step];
                int out = src[base + clamp(i - r, len) * step];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                sg += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                sb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
