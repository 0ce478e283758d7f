// Stand-in for com.google.mlkit.vision.face.FaceDetector (ML Kit face detection, not served by any registry).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceDetector {
    Task<List<Face>> process(InputImage image);

    /** Releases the detector; the stand-in holds nothing. */
    default void close() {
    }
}
