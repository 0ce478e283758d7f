/*
 * Resolver given to CallbackToFutureAdapter. attachCompleter stores the completer in the surface's
 * n field so the future can be completed later through the surface, and returns a debug label.
 */
package unnamed;

import android.util.Size;

import androidx.camera.core.processing.SettableSurface;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SurfaceFutureResolver implements CallbackToFutureAdapter.Resolver {
    public final SettableSurface surface;
    public final Size size;

    public SurfaceFutureResolver(SettableSurface settableSurface, Size size) {
        this.surface = settableSurface;
        this.size = size;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        SettableSurface settableSurface = this.surface;
        Size size = this.size;
        settableSurface.n = completer;
        // The label joins the size and the surface's hash code, e.g. "SettableFuture size: 640x480
        // hashCode: 12345".
        return "SettableFuture size: " + size + " hashCode: " + settableSurface.hashCode();
    }
}
