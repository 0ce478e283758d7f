// Stand-in for com.google.firebase.ml.modeldownloader.FirebaseModelDownloader (Firebase ML model downloader, not served by any registry).
package com.google.firebase.ml.modeldownloader;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Downloads custom models published in a Firebase project. The stand-in has no Firebase project
 * to download from, so every model request fails with NOT_FOUND.
 */
public class FirebaseModelDownloader {
    private static final FirebaseModelDownloader INSTANCE = new FirebaseModelDownloader();

    public static FirebaseModelDownloader getInstance() {
        return INSTANCE;
    }

    public Task<CustomModel> getModel(String modelName, DownloadType downloadType,
                                      CustomModelDownloadConditions conditions) {
        return Tasks.forException(new FirebaseMlException(
                "Model " + modelName + " is not available for download", FirebaseMlException.NOT_FOUND));
    }
}
