/*
 * Supplies CameraX with a Camera2-based surface manager and creates a new one on each call.
 */
package unnamed;

import android.content.Context;

import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.InitializationException;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;

import java.util.Set;

public final class Camera2SurfaceManagerProvider implements CameraDeviceSurfaceManager.Provider {
    @Override
    public final Camera2DeviceSurfaceManager a(Context context, Object cameraManagerCompat, Set availableCameraIds) throws InitializationException {
        try {
            return new Camera2DeviceSurfaceManager(context, cameraManagerCompat, availableCameraIds);
        } catch (CameraUnavailableException e) {
            // Rewraps CameraUnavailableException as the InitializationException that the provider
            // interface declares, keeping the original as the cause.
            throw new InitializationException(e);
        }
    }
}
