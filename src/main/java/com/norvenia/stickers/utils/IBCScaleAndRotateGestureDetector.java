package com.norvenia.stickers.utils;

/** What a scale-and-rotate gesture reports to the view that handles it. */
public interface IBCScaleAndRotateGestureDetector {

    float getFocusX();

    float getFocusY();

    double getRotationDegrees();

    float getScaleFactor();
}
