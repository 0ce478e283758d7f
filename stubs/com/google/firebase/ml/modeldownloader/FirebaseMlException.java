// Stand-in for com.google.firebase.ml.modeldownloader.FirebaseMlException (Firebase ML model downloader, not served by any registry).
package com.google.firebase.ml.modeldownloader;

import com.google.firebase.FirebaseException;

/** A model download error with its code. */
public class FirebaseMlException extends FirebaseException {
    public static final int NOT_FOUND = 5;

    private final int code;

    public FirebaseMlException(String message, int code) {
        super(message);
        this.code = code;
    }
}
