/*
 * Parses SVG path data into calls on a RoundedCornersPath, multiplying every coordinate by scale.
 * The loop tracks the current point (lastX, lastY), the last second control point (lastX1, lastY1)
 * used for smooth-curve reflection, and the start of the current contour for closing. Before each
 * command it copies the current point into path.lastX and path.lastY, which the path's relative
 * and corner-rounding methods read. Quadratics become cubics, and arcs are converted from endpoint
 * form to a centre, start angle and sweep before addArc.
 */
package com.norvenia.stickers.path;

import android.graphics.RectF;
import android.util.Log;

public class SVGPathParser {
    /**
     * Each command consumes a fixed number of floats through nextFloat; the loop runs until the
     * helper's position reaches the string's length.
     */
    public static void parsePathData(String pathData, float scale, RoundedCornersPath path) {
        int n = pathData.length();
        ParserHelper ph = new ParserHelper(pathData);
        ph.skipWhitespace();

        float lastX = 0f;
        float lastY = 0f;
        float lastX1 = 0f;
        float lastY1 = 0f;

        float contourInitialX = 0f;
        float contourInitialY = 0f;

        RectF rect = new RectF();
        // Starts as a letter no case handles, so a number before any command letter falls into the
        // default branch and is logged as invalid.
        char prevCmd = 'x';

        while (ph.position < n) {
            // Must precede every path call: RoundedCornersPath uses these for rLineTo, the polygon
            // record of rMoveTo and its corner positions.
            path.lastX = lastX;
            path.lastY = lastY;

            char cmd = pathData.charAt(ph.position);
            boolean wasCurve = false;

            // A number without a command repeats the previous command; moveto continues as lineto
            if (Character.isDigit(cmd) || cmd == '.' || cmd == '-') {
                switch (prevCmd) {
                    case 'm':
                    case 'M':
                        // Subtracting one maps M to L and m to l (77 to 76, 109 to 108), so extra
                        // pairs after a moveto become line segments of the same relativity.
                        cmd = (char) (prevCmd - 1);
                        break;

                    default:
                        cmd = prevCmd;
                }
            } else {
                // Only an explicit command letter is consumed here; for an implicit repeat the
                // digit stays in place for nextFloat.
                ph.current = ph.read();
            }

            path.computeBounds(rect, true);

            switch (cmd) {
                case 'M':
                case 'm': {
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'm') { // Moveto relative
                        path.rMoveTo(x, y);
                        // For relative moves the offset is added to the old point; x is made
                        // absolute before being stored so contourInitialX holds the absolute
                        // start.
                        lastY += y;
                        x += lastX;
                    } else {
                        path.moveTo(x, y);
                        lastY = y;
                    }

                    // Saved so a later Z can restore the current point to this contour's start.
                    contourInitialY = lastY;
                    contourInitialX = lastX = x;
                    break;
                }

                case 'L':
                case 'l': {
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'l') {
                        path.rLineTo(x, y);
                        lastX += x;
                        lastY += y;
                    } else {
                        path.lineTo(x, y);
                        lastX = x;
                        lastY = y;
                    }

                    break;
                }

                case 'H':
                case 'h': {
                    float x = ph.nextFloat() * scale;

                    if (cmd == 'h') {
                        // rLineTo resolves against path.lastX, which equals lastX as set at the
                        // top of this iteration.
                        path.rLineTo(x, 0);
                        lastX += x;
                    } else {
                        path.lineTo(x, lastY);
                        lastX = x;
                    }

                    break;
                }

                case 'V':
                case 'v': {
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'v') {
                        path.rLineTo(0, y);
                        lastY += y;
                    } else {
                        path.lineTo(lastX, y);
                        lastY = y;
                    }

                    break;
                }

                case 'C':
                case 'c': { // Cubic Bezier Curve
                    wasCurve = true;
                    float x1 = ph.nextFloat() * scale;
                    float y1 = ph.nextFloat() * scale;
                    float x2 = ph.nextFloat() * scale;
                    float y2 = ph.nextFloat() * scale;
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'c') { // Relative
                        x1 += lastX;
                        x2 += lastX;
                        x += lastX;
                        y1 += lastY;
                        y2 += lastY;
                        y += lastY;
                    }

                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastX1 = x2;
                    lastY1 = y2;
                    lastX = x;
                    lastY = y;
                    break;
                }

                case 'S':
                case 's': { // Shorthand/Smooth Cubic Bezier Curveto
                    wasCurve = true;
                    float x2 = ph.nextFloat() * scale;
                    float y2 = ph.nextFloat() * scale;
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 's') {
                        x2 += lastX;
                        x += lastX;
                        y2 += lastY;
                        y += lastY;
                    }

                    // Reflects the previous second control through the current point: current
                    // (10,10) and stored control (6,8) give (14,12). After a non-curve command the
                    // stored control equals the current point, so the first control coincides with
                    // it.
                    float x1 = 2f * lastX - lastX1;
                    float y1 = 2f * lastY - lastY1;
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastX1 = x2;
                    lastY1 = y2;
                    lastX = x;
                    lastY = y;
                    break;
                }

                case 'Q':
                case 'q': { // Quadratic Bezier Curve
                    wasCurve = true;
                    float x1 = ph.nextFloat() * scale;
                    float y1 = ph.nextFloat() * scale;
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'q') { // Relative
                        x += lastX;
                        x1 += lastX;
                        y += lastY;
                        y1 += lastY;
                    }

                    float qx1, qy1, qx2, qy2;
                    // Example: from (0,0) with control (3,6) to (6,0) this gives cubic controls
                    // (2,4) and (4,4).
                    qx1 = lastX + 2f / 3f * (x1 - lastX);
                    qx2 = x + 2f / 3f * (x1 - x);
                    qy1 = lastY + 2f / 3f * (y1 - lastY);
                    qy2 = y + 2f / 3f * (y1 - y);
                    // The quadratic goes to cubicTo with controls two-thirds of the way from
                    // each endpoint towards the quadratic control.
                    path.cubicTo(qx1, qy1, qx2, qy2, x, y);
                    // Keeps the quadratic control, not a cubic one, so a following T reflects the
                    // quadratic control itself.
                    lastX1 = x1;
                    lastY1 = y1;
                    lastX = x;
                    lastY = y;
                    break;
                }

                case 'T':
                case 't': { // Shorthand/Smooth Quadratic Bezier Curveto
                    wasCurve = true;
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 't') {
                        x += lastX;
                        y += lastY;
                    }

                    // The implied quadratic control is the reflection of the last stored control;
                    // storing it in lastX1 lets a chain of T commands keep reflecting.
                    float x1 = 2f * lastX - lastX1;
                    float y1 = 2f * lastY - lastY1;

                    float qx1, qy1, qx2, qy2;
                    qx1 = lastX + 2f / 3f * (x1 - lastX);
                    qx2 = x + 2f / 3f * (x1 - x);
                    qy1 = lastY + 2f / 3f * (y1 - lastY);
                    qy2 = y + 2f / 3f * (y1 - y);
                    path.cubicTo(qx1, qy1, qx2, qy2, x, y);
                    lastX1 = x1;
                    lastY1 = y1;
                    lastX = x;
                    lastY = y;
                    break;
                }

                case 'A':
                case 'a': { // Elliptical Arc Curve
                    float rx = ph.nextFloat() * scale;
                    float ry = ph.nextFloat() * scale;
                    // The rotation is in degrees and is not scaled; the flags are truncated to
                    // int, so only values from 1 up to below 2 count as set.
                    float angle = ph.nextFloat();
                    int largeArcFlag = (int) ph.nextFloat();
                    int sweepFlag = (int) ph.nextFloat();
                    float x = ph.nextFloat() * scale;
                    float y = ph.nextFloat() * scale;

                    if (cmd == 'a') {
                        x += lastX;
                        y += lastY;
                    }

                    double x1 = lastX;
                    double y1 = lastY;
                    double x2 = x;
                    double y2 = y;
                    double rx2 = rx;
                    double ry2 = ry;
                    double xAxisRotation = angle;
                    boolean flagA = largeArcFlag == 1;
                    boolean flagS = sweepFlag == 1;

                    // Half the chord from end to start, rotated by minus the x-axis rotation into
                    // the ellipse's own axes.
                    double x1_ = (x1 - x2) / 2;
                    double y1_ = (y1 - y2) / 2;

                    xAxisRotation = Math.toRadians(xAxisRotation % 360d);

                    double transformedX1 = Math.cos(xAxisRotation) * x1_ + Math.sin(xAxisRotation) * y1_;
                    double transformedY1 = -Math.sin(xAxisRotation) * x1_ + Math.cos(xAxisRotation) * y1_;

                    double rx_1 = Math.abs(rx2);
                    double ry_1 = Math.abs(ry2);

                    double rx_sq = rx_1 * rx_1;
                    double ry_sq = ry_1 * ry_1;

                    double transformedX_sq = transformedX1 * transformedX1;
                    double transformedY_sq = transformedY1 * transformedY1;

                    // A value above 1 means the radii cannot span the endpoints, so both grow by
                    // sqrt(dt) until they just fit: rx = ry = 1 with endpoints (0,0) and (4,0)
                    // gives dt = 4, radii become 2, and the centre lands on the chord's midpoint.
                    double dt = transformedX_sq / rx_sq + transformedY_sq / ry_sq;
                    if (dt > 1) {
                        rx_1 *= Math.sqrt(dt);
                        ry_1 *= Math.sqrt(dt);

                        rx_sq = rx_1 * rx_1;
                        ry_sq = ry_1 * ry_1;
                    }

                    // The centre lies on one side of the chord or the other; equal large-arc and
                    // sweep flags choose the negative root.
                    double sign = flagA == flagS ? -1 : 1;
                    double sq = ((rx_sq * ry_sq) - (rx_sq * transformedY_sq) - (ry_sq * transformedX_sq)) /
                            ((rx_sq * transformedY_sq) + (ry_sq * transformedX_sq));

                    // Clamped because rounding can push the numerator slightly below zero when the
                    // radii were just scaled to fit.
                    sq = (sq < 0) ? 0 : sq;
                    double coef = (sign * Math.sqrt(sq));
                    double transformedCX = coef * ((rx_1 * transformedY1) / ry_1);
                    double transformedCY = coef * -((ry_1 * transformedX1) / rx_1);

                    double sx2 = (x1 + x2) / 2;
                    double sy2 = (y1 + y2) / 2;
                    // The centre offset is rotated back by the x-axis rotation and moved from the
                    // chord midpoint into path coordinates.
                    double cx = sx2 + (Math.cos(xAxisRotation) * transformedCX - Math.sin(xAxisRotation) * transformedCY);
                    double cy = sy2 + (Math.sin(xAxisRotation) * transformedCX + Math.cos(xAxisRotation) * transformedCY);

                    // u and v point from the centre to the start and end points, divided by the
                    // radii so angles are measured on a unit circle.
                    double ux = (transformedX1 - transformedCX) / rx_1;
                    double uy = (transformedY1 - transformedCY) / ry_1;
                    double vx = (-transformedX1 - transformedCX) / rx_1;
                    double vy = (-transformedY1 - transformedCY) / ry_1;

                    double temp = ux * ux + uy * uy;
                    sign = (uy < 0) ? -1 : 1;
                    double angleStart = sign * (Math.acos(ux / Math.sqrt(temp)));
                    angleStart = Math.toDegrees(angleStart);

                    temp = (ux * ux + uy * uy) * (vx * vx + vy * vy);
                    // The sign of the cross product gives the turn direction from u to v, since
                    // acos alone only yields the unsigned angle.
                    sign = ((ux * vy - uy * vx) < 0) ? -1 : 1;
                    double angleExtent = sign * (Math.acos((ux * vx + uy * vy) / Math.sqrt(temp)));
                    angleExtent = Math.toDegrees(angleExtent);
                    // Makes the direction match the sweep flag: without it the extent is negative,
                    // with it positive, so +90 becomes -270 when the flag is clear.
                    if (!flagS && angleExtent > 0) {
                        angleExtent -= 360f;
                    } else if (flagS && angleExtent < 0) {
                        angleExtent += 360f;
                    }
                    angleExtent %= 360f;
                    angleStart %= 360f;

                    // The oval is axis-aligned around the centre; addArc is not overridden by
                    // RoundedCornersPath, so arcs reach neither the polygon record nor the corner
                    // rounding.
                    RectF oval = new RectF((float) (cx - rx_1), (float) (cy - ry_1), (float) (cx + rx_1), (float) (cy + ry_1));
                    path.addArc(oval, (float) angleStart, (float) angleExtent);
                    lastX = x;
                    lastY = y;
                    break;
                }

                case 'Z':
                case 'z': {
                    path.close();
                    // Closing returns the current point to where this contour's moveto placed it.
                    lastX = contourInitialX;
                    lastY = contourInitialY;
                    break;
                }

                default:
                    Log.w("SVG", "Invalid path command: " + cmd);
                    ph.current = ph.read();
                    break;
            }

            // Non-curve commands reset the stored control to the current point so a following S or
            // T has no reflection offset.
            if (!wasCurve) {
                lastX1 = lastX;
                lastY1 = lastY;
            }

            // Stores the resolved command, so after M the remembered command is L and further bare
            // numbers keep drawing lines.
            prevCmd = cmd;
            ph.skipWhitespace();
        }
    }
}
