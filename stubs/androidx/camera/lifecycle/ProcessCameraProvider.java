// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX camera-lifecycle, not served by any registry).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Binds camera use cases to a lifecycle. The stand-in sees no camera device: hasCamera is false
 * for every selector and binding fails as it does on a device without a matching camera.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return false;
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
    }

    public void unbindAll() {
    }
}
