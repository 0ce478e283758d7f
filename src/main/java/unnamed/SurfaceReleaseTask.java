/*
 * Runnable that invokes methods on CameraX surfaces, with mode choosing the target. Mode 0 calls d
 * and then c on a single DeferrableSurface. Any other mode calls c on every SettableSurface of the
 * processor node's current edge.
 */
package unnamed;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.processing.SettableSurface;
import androidx.camera.core.processing.SurfaceEdge;
import androidx.camera.core.processing.SurfaceProcessorNode;

public final class SurfaceReleaseTask implements Runnable {
    public final int mode;
    public final Object target;

    public SurfaceReleaseTask(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object obj = this.target;
        switch (mode) {
            case 0:
                DeferrableSurface deferrableSurface = (DeferrableSurface) obj;
                int ignored = SettableSurface.y;
                deferrableSurface.d();
                deferrableSurface.c();
                return;
            default:
                SurfaceEdge surfaceEdge = ((SurfaceProcessorNode) obj).d;
                // A node whose edge is still null is skipped.
                if (surfaceEdge != null) {
                    for (SettableSurface surface : surfaceEdge.b()) {
                        surface.c();
                    }
                    return;
                }
                return;
        }
    }
}
