// Stand-in for androidx.camera.core.Preview (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** Preview use case: streams camera frames to the surface its provider gives. */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
