// Stand-in for androidx.camera.core.SafeCloseImageReaderProxy (CameraX camera-core, not served by any registry).
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

/** An image reader that waits for its images to close before closing; no camera fills one here. */
public class SafeCloseImageReaderProxy implements ImageReaderProxy {
    SafeCloseImageReaderProxy() {
    }
}
