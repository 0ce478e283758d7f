/*
 * Wraps a native WebP encoder configuration. The constructor allocates it in native code, the
 * quality setter writes into it, and finalization frees it. The WebP encode calls read the handle
 * from field a, so an options object has to stay reachable until encoding has returned.
 */
package com.luciad.imageio.webp;

public class WebPEncoderOptions {

    /*******************************************************************************************************************
     * NATIVE LIBRARY FUNCTIONS
     ******************************************************************************************************************/    
    static {
        // This repeats WebP's guarded load under the same lock, so constructing options before
        // WebP itself is used still loads the library exactly once.
        synchronized (WebP.class) {
            if (!WebP.a) {
                WebP.a = true;
                System.loadLibrary("webp-imageio");
            }
        }
    }
 

    private static native long createConfig();

    private static native  void deleteConfig(long options);

    private static native void setQuality(long options, float quality);

    /*******************************************************************************************************************
     * INSTANCE
     ******************************************************************************************************************/
    // pointer to the native encoder config
    public long a;

    public WebPEncoderOptions() {
        a = createConfig();
        // A zero handle from native allocation is treated as a failed allocation and reported as
        // OutOfMemoryError.
        if (a == 0) {
            throw new OutOfMemoryError();
        }
    }

    // sets the encoding quality
    public final void a(float quality) {
        setQuality(a, quality);
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // The handle is set to 0 after it is freed, so the field no longer holds the released
        // pointer.
        deleteConfig(a);
        a = 0;
    }
}
