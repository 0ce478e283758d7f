/*
 * Runnable that calls i() on a SafeCloseImageReaderProxy when run. Both kind branches make the
 * same call, so kind does not change behaviour, and running the same instance twice calls i()
 * twice.
 */
package unnamed;

import androidx.camera.core.SafeCloseImageReaderProxy;

public final class ImageReaderCloseRunnable implements Runnable {
    public final int kind;
    public final SafeCloseImageReaderProxy proxy;

    public ImageReaderCloseRunnable(SafeCloseImageReaderProxy safeCloseImageReaderProxy, int i) {
        this.kind = i;
        this.proxy = safeCloseImageReaderProxy;
    }

    @Override
    public final void run() {
        int i = this.kind;
        SafeCloseImageReaderProxy safeCloseImageReaderProxy = this.proxy;
        switch (i) {
            case 0:
                safeCloseImageReaderProxy.i();
                return;
            default:
                safeCloseImageReaderProxy.i();
                return;
        }
    }
}
