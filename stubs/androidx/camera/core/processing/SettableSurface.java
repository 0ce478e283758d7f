// Stand-in for androidx.camera.core.processing.SettableSurface (CameraX camera-core, not served by any registry).
package androidx.camera.core.processing;

import androidx.camera.core.impl.utils.Threads;

/** A surface edge between camera, processor and output, with the rotation its frames need. */
public class SettableSurface {
    private final boolean mirroring;
    private int rotationDegrees;

    SettableSurface(boolean mirroring, int rotationDegrees) {
        this.mirroring = mirroring;
        this.rotationDegrees = rotationDegrees;
    }

    public boolean getMirroring() {
        return mirroring;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Stores a changed rotation; on the main thread only. No consumer of the edge listens here. */
    public void setRotationDegrees(int rotationDegrees) {
        Threads.checkMainThread();
        if (this.rotationDegrees == rotationDegrees) {
            return;
        }
        this.rotationDegrees = rotationDegrees;
    }
}
