// Stand-in for androidx.camera.core.impl.ImageReaderProxy (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl;

/** A source of camera images. */
public interface ImageReaderProxy {
    interface OnImageAvailableListener {
        void onImageAvailable(ImageReaderProxy imageReader);
    }
}
