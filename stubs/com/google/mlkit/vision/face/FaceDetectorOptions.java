// Stand-in for com.google.mlkit.vision.face.FaceDetectorOptions (ML Kit face detection, not served by any registry).
package com.google.mlkit.vision.face;

/** How a face detector trades speed for accuracy. */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    private final int performanceMode;

    FaceDetectorOptions(int performanceMode) {
        this.performanceMode = performanceMode;
    }

    public static class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(performanceMode);
        }
    }
}
