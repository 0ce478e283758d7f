// Stand-in for com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions (Firebase ML model downloader, not served by any registry).
package com.google.firebase.ml.modeldownloader;

/** When a model may be downloaded; the stand-in sets no conditions. */
public class CustomModelDownloadConditions {
    CustomModelDownloadConditions() {
    }

    public static class Builder {
        public CustomModelDownloadConditions build() {
            return new CustomModelDownloadConditions();
        }
    }
}
