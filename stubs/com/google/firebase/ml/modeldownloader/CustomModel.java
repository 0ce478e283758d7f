// Stand-in for com.google.firebase.ml.modeldownloader.CustomModel (Firebase ML model downloader, not served by any registry).
package com.google.firebase.ml.modeldownloader;

import java.io.File;

/** A downloaded model: its name and local file. */
public class CustomModel {
    private final String name;
    private final File file;

    public CustomModel(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
