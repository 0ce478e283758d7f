// Stand-in for androidx.camera.core.UseCase (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** Something a camera can be bound to do: show a preview, take pictures. */
public abstract class UseCase {
    UseCase() {
    }
}
