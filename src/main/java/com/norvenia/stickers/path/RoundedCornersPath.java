/*
 * Records each drawing call into the optional PolygonSupport and, when radius is non-zero,
 * replaces every sharp joint between consecutive segments with a cubic curve. A line is drawn only
 * up to a point short of its end, and its corner is left pending; the next segment, or close,
 * finishes it with a cubic whose controls are that shortened end and the true corner. Callers must
 * set lastX and lastY to the current point before each call, since the relative methods and the
 * corner maths read them instead of the platform path's own position.
 */
package com.norvenia.stickers.path;

import android.graphics.Path;
import android.graphics.PointF;

import com.norvenia.stickers.models.PolygonSupport;
import com.norvenia.stickers.utils.Utils;

// Path that rounds the corners between line segments using the "radius" field
public class RoundedCornersPath extends Path {
    public final PolygonSupport polygon;

    /**
     * Zero turns off all rounding: lineTo and cubicTo pass straight through and applyCorner
     * returns at once.
     */
    public float radius = 0;

    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    public final PointF cornerPoint = new PointF();

    public float lastX = 0;
    public float lastY = 0;

    /**
     * Set by lineTo when the corner at its endpoint still needs its cubic; the ctrl fields hold
     * that cubic's two controls.
     */
    public boolean hasPendingCurve = false;
    public boolean hasPendingMove = false;

    public float ctrlX1, ctrlY1, ctrlX2, ctrlY2;

    /**
     * Shifted start of the current subpath, captured at the first segment after a move, so close
     * can end the last corner's cubic there.
     */
    public PointF subpathStart = null;

    public RoundedCornersPath(PolygonSupport polygon) {
        this.polygon = polygon;
    }

    /**
     * Flushes pending state using the direction toward the next point: a pending move becomes a
     * second moveTo to cornerPoint, and a pending corner ends its cubic at that same point.
     */
    public final void applyCorner(float nextX, float nextY) {
        if (this.radius == 0) return;

        if (hasPendingMove) {
            startPoint.set(lastX, lastY);
            endPoint.set(nextX, nextY);
            Utils.movePointTowards(startPoint, endPoint, radius, cornerPoint);
            subpathStart = new PointF(cornerPoint.x, cornerPoint.y);
            super.moveTo(cornerPoint.x, cornerPoint.y);
            hasPendingMove = false;
        }

        if (hasPendingCurve) {
            startPoint.set(lastX, lastY);
            endPoint.set(nextX, nextY);
            Utils.movePointTowards(startPoint, endPoint, radius, cornerPoint);
            super.cubicTo(ctrlX1, ctrlY1, ctrlX2, ctrlY2, cornerPoint.x, cornerPoint.y);
            hasPendingCurve = false;
        }
    }

    @Override
    public final void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (polygon != null) polygon.addCubicTo(lastX, lastY, x1, y1, x2, y2, x3, y3);

        if (this.radius == 0) {
            super.cubicTo(x1, y1, x2, y2, x3, y3);
            return;
        }

        applyCorner(x1, y1);
        super.cubicTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public final void lineTo(float x, float y) {
        if (polygon != null) polygon.addLineTo(x, y);

        if (this.radius == 0) {
            super.lineTo(x, y);
            return;
        }

        applyCorner(x, y);
        startPoint.set(lastX, lastY);
        endPoint.set(x, y);
        // Here cornerPoint is taken from the far end back toward the previous point, giving where
        // the straight part of the line stops.
        Utils.movePointTowards(endPoint, startPoint, radius, cornerPoint);
        super.lineTo(cornerPoint.x, cornerPoint.y);
        ctrlX1 = cornerPoint.x;
        ctrlY1 = cornerPoint.y;
        ctrlX2 = x;
        ctrlY2 = y;
        hasPendingCurve = true;
    }

    @Override
    public final void moveTo(float x, float y) {
        if (polygon != null) polygon.addMoveTo(x, y);
        hasPendingMove = true;
        super.moveTo(x, y);
    }

    @Override
    public final void rLineTo(float dx, float dy) {
        this.lineTo(lastX + dx, lastY + dy);
    }

    @Override
    public final void rMoveTo(float dx, float dy) {
        if (polygon != null) polygon.addMoveTo(lastX + dx, lastY + dy);
        hasPendingMove = true;
        super.rMoveTo(dx, dy);
    }

    @Override
    public final void close() {
        if (polygon != null) polygon.addClose();

        if (subpathStart != null && hasPendingCurve) {
            super.cubicTo(ctrlX1, ctrlY1, ctrlX2, ctrlY2, subpathStart.x, subpathStart.y);
        }

        lastX = 0;
        lastY = 0;
        hasPendingCurve = false;
        hasPendingMove = false;
        subpathStart = null;

        super.close();
    }
}
