// Stand-in for androidx.camera.core.impl.utils.Threads (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl.utils;

import android.os.Looper;

/** Thread checks of CameraX. */
public final class Threads {
    private Threads() {
    }

    /** Throws IllegalStateException when not called on the main thread. */
    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
