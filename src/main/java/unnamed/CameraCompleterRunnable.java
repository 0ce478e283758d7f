/*
 * Runnable that calls f on a Camera2CameraControl with a CallbackToFutureAdapter completer, so
 * that call can be posted to any executor the caller picks.
 */
package unnamed;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CameraCompleterRunnable implements Runnable {

    public CameraCompleterRunnable(
            Camera2CameraControl camera2CameraControl, CallbackToFutureAdapter.Completer completer, int i
    ) {
        this._boostPriority = i;
        this.cameraControl = camera2CameraControl;
        this.completer = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both selector values reach the same f call with the stored completer, so the selector
        // does not change what runs.
        switch (this._boostPriority) {
            case 0:
                this.cameraControl.f(this.completer);
                break;
            default:
                this.cameraControl.f(this.completer);
                break;
        }
    }

    public final int _boostPriority;
    public final Camera2CameraControl cameraControl;
    public final CallbackToFutureAdapter.Completer completer;
}
