// Stand-in for androidx.camera.core.CameraInfo (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** What a camera can do. */
public interface CameraInfo {
    boolean hasFlashUnit();
}
