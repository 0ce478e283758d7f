// Stand-in for androidx.camera.core.SurfaceRequest (CameraX camera-core, not served by any registry).
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/** A camera's request for a surface to draw preview frames on; no camera here makes one. */
public final class SurfaceRequest {
    private final Size resolution;
    private Surface surface;
    private Executor resultExecutor;
    private Consumer<Result> resultListener;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    /** Size of the frames the camera will draw. */
    public Size getResolution() {
        return resolution;
    }

    /** Hands the camera the surface to draw on; the listener hears on executor when it is done with it. */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        this.surface = surface;
        this.resultExecutor = executor;
        this.resultListener = resultListener;
    }

    /** How a provided surface was finally used. */
    public abstract static class Result {
        Result() {
        }
    }

    /** Crop and rotation of the frames drawn on the surface. */
    public abstract static class TransformationInfo {
        TransformationInfo() {
        }

        /** Rotation to apply to the frames, in degrees. */
        public abstract int getRotationDegrees();
    }

    public interface TransformationInfoListener {
        void onTransformationInfoUpdate(TransformationInfo transformationInfo);
    }
}
