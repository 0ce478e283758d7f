/*
 * Callbacks for file and permission checks, URI creation, lifecycle events, and delivering a
 * captured photo's URI.
 */
package com.norvenia.camera;

import android.net.Uri;

public interface CameraCallback {
    boolean isImageFile(String path);

    Uri createUri(String path);

    void onCameraReady();

    void onClose();

    void onBack();

    boolean hasPermissions(String... permissions);

    void onPhotoResult(boolean mainLens, Uri uri);
}
