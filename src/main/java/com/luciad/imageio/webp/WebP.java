/*
 * Loads the native WebP library at most once and forwards raw pixel buffers to its RGB and RGBA
 * encode functions. Each call passes the native configuration handle held in the options object.
 * The loaded flag is shared with WebPEncoderOptions, so whichever class is initialized first
 * performs the load.
 */
package com.luciad.imageio.webp;

final class WebP {

    // true once the native library has been loaded
    public static boolean a;

    /*******************************************************************************************************************
     * NATIVE
     ******************************************************************************************************************/
    static {
        // Locking on WebP.class is the same lock that WebPEncoderOptions uses, so the two static
        // initializers cannot both call loadLibrary.
        synchronized (WebP.class) {
            if (!a) {
                a = true;
                System.loadLibrary("webp-imageio");
            }
        }
    }

    // encodes RGB pixel data
    public static byte[] a(WebPEncoderOptions webPOptions, byte[] rgb, int width, int height, int stride) {
        // The options object must still hold a live handle here, because its finalizer frees the
        // handle and sets it to 0.
        return encodeRGB(webPOptions.a, rgb, width, height, stride);
    }
    private static native byte[] encodeRGB(long options, byte[] rgb, int width, int height, int stride);

    // encodes RGBA pixel data
    public static byte[] b(WebPEncoderOptions webPOptions, byte[] rgba, int width, int height, int stride) {
        return encodeRGBA(webPOptions.a, rgba, width, height, stride);
    }
    private static native byte[] encodeRGBA(long options, byte[] rgba, int width, int height, int stride);
}
