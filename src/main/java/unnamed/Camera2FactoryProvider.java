/*
 * Lets CameraX build its camera factory through the Camera2 implementation. Each call to a creates
 * a new Camera2CameraFactory from the given context, thread config and selector, with no caching.
 */
package unnamed;

import android.content.Context;

import androidx.camera.camera2.internal.Camera2CameraFactory;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.InitializationException;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraThreadConfig;

public final class Camera2FactoryProvider implements CameraFactory.Provider {
    @Override
    public final Camera2CameraFactory a(Context context, CameraThreadConfig cameraThreadConfig, CameraSelector cameraSelector) throws InitializationException {
        return new Camera2CameraFactory(context, cameraThreadConfig, cameraSelector);
    }
}
