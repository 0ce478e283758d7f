// Stand-in for com.google.mlkit.vision.face.Face (ML Kit face detection, not served by any registry).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** A detected face. */
public class Face {
    private final Rect boundingBox;

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
