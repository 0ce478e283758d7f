// Stand-in for androidx.camera.core.Camera (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** A camera the use cases are bound to. */
public interface Camera {
    CameraInfo getCameraInfo();
}
