package com.norvenia.stickers.models;

import java.util.ArrayList;

/**
 * The outline of a path as polygons, for hit tests: lines are kept as they are, cubic curves are
 * split into short lines. A point is inside by the even-odd rule over all contours.
 */
public class PolygonSupport {

    private static final int CURVE_SEGMENTS = 16;

    private final ArrayList<float[]> contours = new ArrayList<>();
    private float[] current = new float[16];
    private int currentSize;

    public PolygonSupport() {
    }

    public void addMoveTo(float x, float y) {
        finishContour();
        addPoint(x, y);
    }

    public void addLineTo(float x, float y) {
        addPoint(x, y);
    }

    /**
     * A cubic curve from (x0, y0) through the controls (x1, y1), (x2, y2) to (x3, y3).
     */
    public void addCubicTo(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        if (currentSize == 0) {
            addPoint(x0, y0);
        }
        for (int i = 1; i <= CURVE_SEGMENTS; i++) {
            float t = i / (float) CURVE_SEGMENTS;
            float u = 1 - t;
            float a = u * u * u;
            float b = 3 * u * u * t;
            float c = 3 * u * t * t;
            float d = t * t * t;
            addPoint(a * x0 + b * x1 + c * x2 + d * x3, a * y0 + b * y1 + c * y2 + d * y3);
        }
    }

    public void addClose() {
        finishContour();
    }

    private void addPoint(float x, float y) {
        if (currentSize + 2 > current.length) {
            float[] bigger = new float[current.length * 2];
            System.arraycopy(current, 0, bigger, 0, currentSize);
            current = bigger;
        }
        current[currentSize++] = x;
        current[currentSize++] = y;
    }

    private void finishContour() {
        if (currentSize >= 6) {
            float[] contour = new float[currentSize];
            System.arraycopy(current, 0, contour, 0, currentSize);
            contours.add(contour);
        }
        currentSize = 0;
    }

    /**
     * Whether the point lies inside, counting an unclosed last contour as closed.
     */
    public boolean contains(float x, float y) {
        boolean inside = false;
        for (float[] contour : contours) {
            inside ^= contains(contour, contour.length, x, y);
        }
        if (currentSize >= 6) {
            inside ^= contains(current, currentSize, x, y);
        }
        return inside;
    }

    private static boolean contains(float[] points, int size, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = size - 2; i < size; j = i, i += 2) {
            float xi = points[i];
            float yi = points[i + 1];
            float xj = points[j];
            float yj = points[j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
