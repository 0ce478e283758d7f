// Stand-in for com.google.firebase.ml.modeldownloader.DownloadType (Firebase ML model downloader, not served by any registry).
package com.google.firebase.ml.modeldownloader;

public enum DownloadType {
    LOCAL_MODEL
}
