// Stand-in for androidx.camera.core.SurfaceRequest (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** A camera's request for a surface to draw preview frames on; no camera here makes one. */
public final class SurfaceRequest {
    SurfaceRequest() {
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
    }

    public interface TransformationInfoListener {
        void onTransformationInfoUpdate(TransformationInfo transformationInfo);
    }
}
