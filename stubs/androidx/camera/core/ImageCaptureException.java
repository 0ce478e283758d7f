// Stand-in for androidx.camera.core.ImageCaptureException (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** Why a picture was not taken. */
public class ImageCaptureException extends Exception {
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
