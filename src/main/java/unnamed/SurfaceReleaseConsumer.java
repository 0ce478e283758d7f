/*
 * A Consumer that ignores its argument and, when accept is called, releases the Surface first and
 * then the SurfaceTexture.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.core.util.Consumer;

public final class SurfaceReleaseConsumer implements Consumer {
    public final Surface surface;
    public final SurfaceTexture surfaceTexture;

    public SurfaceReleaseConsumer(SurfaceTexture surfaceTexture, Surface surface) {
        this.surface = surface;
        this.surfaceTexture = surfaceTexture;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        this.surface.release();
        this.surfaceTexture.release();
    }
}
