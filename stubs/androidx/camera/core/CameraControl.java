// Stand-in for androidx.camera.core.CameraControl (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** Controls a camera; here only its cancellation exception is used. */
public interface CameraControl {
    /** Thrown into a pending camera operation that was cancelled. */
    final class OperationCanceledException extends Exception {
        public OperationCanceledException(String message) {
            super(message);
        }
    }
}
