// Stand-in for com.google.mlkit.vision.face.FaceDetection (ML Kit face detection, not served by any registry).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/** Creates face detectors. The stand-in has no detection model: every image has no faces. */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return image -> Tasks.forResult(Collections.<Face>emptyList());
    }
}
