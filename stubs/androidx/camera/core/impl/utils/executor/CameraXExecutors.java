// Stand-in for androidx.camera.core.impl.utils.executor.CameraXExecutors (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl.utils.executor;

import java.util.concurrent.Executor;

/** Executors that CameraX hands its callbacks to. */
public final class CameraXExecutors {
    private CameraXExecutors() {
    }

    /** Runs each task at once on the calling thread. */
    public static Executor directExecutor() {
        return Runnable::run;
    }
}
