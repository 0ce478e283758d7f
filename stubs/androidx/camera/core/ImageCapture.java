// Stand-in for androidx.camera.core.ImageCapture (CameraX camera-core, not served by any registry).
package androidx.camera.core;

import android.net.Uri;

import androidx.annotation.IntDef;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

/**
 * Picture-taking use case. No camera here ever binds it, so every capture fails with
 * ERROR_INVALID_CAMERA.
 */
public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int ERROR_INVALID_CAMERA = 4;

    @IntDef({FLASH_MODE_AUTO, FLASH_MODE_ON, FLASH_MODE_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlashMode {
    }

    private int flashMode;
    private int targetRotation;

    ImageCapture(int flashMode, int targetRotation) {
        this.flashMode = flashMode;
        this.targetRotation = targetRotation;
    }

    @FlashMode
    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(@FlashMode int flashMode) {
        this.flashMode = flashMode;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        this.targetRotation = rotation;
    }

    public void takePicture(OutputFileOptions options, Executor executor, final OnImageSavedCallback callback) {
        // This stub fails every capture through the executor with ERROR_INVALID_CAMERA and ignores
        // options, so no file is ever written. CameraX reports that error only when the use case
        // is not bound to a camera; otherwise it saves the picture and calls onImageSaved.
        executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA,
                "Not bound to a valid Camera", null)));
    }

    /** Where a taken picture is saved. */
    public static final class OutputFileOptions {
        private final File file;

        public OutputFileOptions(File file) {
            this.file = file;
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        /** The saved picture's uri, or null when it was saved to a plain file. */
        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;
        private int targetRotation;

        public Builder setFlashMode(@FlashMode int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(flashMode, targetRotation);
        }
    }
}
