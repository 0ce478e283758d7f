/*
 * Packages one SurfaceProcessorWithExecutor step as a Runnable so it can run on an executor. Kind
 * 1 passes a SurfaceRequest to the static c, and every other kind, including 0, passes a
 * SurfaceOutput to d.
 */
package unnamed;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.processing.SurfaceProcessorWithExecutor;

public final class SurfaceProcessorRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SurfaceProcessorRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        // The argument is cast according to kind, so an object built with a mismatched kind and
        // argument throws ClassCastException when run.
        switch (i) {
            case 1:
                SurfaceProcessorWithExecutor.c((SurfaceProcessorWithExecutor) target, (SurfaceRequest) argument);
                return;
            default:
                SurfaceProcessorWithExecutor.d((SurfaceProcessorWithExecutor) target, (SurfaceOutput) argument);
                return;
        }
    }
}
