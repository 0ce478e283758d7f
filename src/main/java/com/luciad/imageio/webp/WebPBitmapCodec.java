/*
 * Turns an Android bitmap into a raw byte buffer for the WebP encoder. A bitmap with alpha is sent
 * as RGBA and one without alpha as packed RGB.
 */
package com.luciad.imageio.webp;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WebPBitmapCodec {

    // Encodes the bitmap's pixels as WebP
    public static byte[] a(Bitmap bitmap, WebPEncoderOptions webPOptions) throws IOException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (bitmap.hasAlpha()) {
            // This copies the bitmap's pixel memory in its own layout. The stride of 4 * width
            // expects four bytes per pixel and no padding between rows.
            ByteBuffer tempFilterBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(tempFilterBuffer);
            byte[] rgba = tempFilterBuffer.array();
            int stride = 4 * width;
            return WebP.b(webPOptions,rgba, width, height, stride);
        } else {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] rgb = new byte[3 * width * height];
            // Each ARGB int is split into three bytes and its alpha is dropped. For example,
            // 0xFF336699 writes 0x33, 0x66 and 0x99 at indices 3*i, 3*i+1 and 3*i+2.
            for (int i = 0; i < pixels.length; i++) {
                rgb[3 * i] = (byte) (pixels[i] >> 16);
                rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
                rgb[3 * i + 2] = (byte) pixels[i];
            }
            // Rows are packed tightly, so a 100-pixel-wide image has a stride of 300.
            int stride = 3 * width;
            return WebP.a(webPOptions, rgb, width, height, stride);
        }
    }
}
