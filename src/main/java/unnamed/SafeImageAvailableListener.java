/*
 * Wraps an image-available listener so it is called with the SafeCloseImageReaderProxy rather than
 * the reader that fired the event. The incoming imageReaderProxy argument is ignored, so the
 * listener always reads images through the wrapping proxy.
 */
package unnamed;

import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.ImageReaderProxy;

public final class SafeImageAvailableListener implements ImageReaderProxy.OnImageAvailableListener {
    public final ImageReaderProxy.OnImageAvailableListener mListener;
    public final SafeCloseImageReaderProxy mReader;

    public SafeImageAvailableListener(SafeCloseImageReaderProxy safeCloseImageReaderProxy, ImageReaderProxy.OnImageAvailableListener onImageAvailableListener) {
        this.mReader = safeCloseImageReaderProxy;
        this.mListener = onImageAvailableListener;
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        this.mListener.onImageAvailable(this.mReader);
    }
}
