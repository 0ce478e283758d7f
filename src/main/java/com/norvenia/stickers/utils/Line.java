/*
 * Plane geometry for keeping one rectangle inside a rotated, scaled quadrilateral. Line models y =
 * slope * x + intercept and Point is an immutable pair. shiftRectInsidePolygon maps a quad's
 * corners into a flat contour of x,y pairs (corner i at 2i and 2i+1). It tests each rectangle
 * corner with isInsidePolygon, asks findClosestEdgePoint for the nearest edge point of each corner
 * that misses, and moves the quad. The caller's contour, quad and matrix are all overwritten.
 */
package com.norvenia.stickers.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Line {

    public final double slope;

    public final double intercept;

    /**
     * Worked example: (0,1) and (2,5) give slope (1-5)/(0-2) = 2 and intercept (0*5 - 2*1)/(0-2) =
     * 1, so y = 2x + 1.
     */
    public Line(Point point1, Point point2) {
        //  First, it's only possible to construct a line through two different points.
        if (point1.equals(point2)) {
            throw new IllegalArgumentException(
                    "Points are equal. There are endless number " + "of lines through one point.");
        }

        //  Second, we can't handle points with same x coordinate
        //  (which would result in an undefined slope/intercept).
        if (point1.x == point2.x) {
            throw new IllegalArgumentException("Points lay on same vertical line.");
        }

        // slope = (y1 - y2) / (x1 - x2)
        slope = (point1.y - point2.y) / (point1.x - point2.x);

        // intercept = (x1y2 - x2y1) / (x1 - x2)
        final double x1y2 = point1.x * point2.y;
        final double x2y1 = point2.x * point1.y;
        intercept = -(x1y2 - x2y1) / (point2.x - point1.x);
    }

    //  Function constructed from slope and intercept
    public Line(Double slope, Double intercept) {
        this.slope = slope;
        this.intercept = intercept;
    }

    /**
     * Solves slope1 * x + b1 = slope2 * x + b2 for x, then evaluates this line at that x. Slopes
     * are compared with exact ==, so nearly parallel lines yield a very distant point rather than
     * an exception.
     */
    public final Point intersect(Line that) {
        //  First, line's must not be parallel.
        if (this.slope == that.slope) {
            throw new IllegalArgumentException("Lines are parallel and do not intersect.");
        }

        double x = (that.intercept - this.intercept) / (this.slope - that.slope);
        double y = (slope * x) + this.intercept;

        return new Point(x, y);
    }

    @Override
    public String toString() {
        return "Line{" + "y = " + this.slope + " * x + " + this.intercept + '}';
    }

    public static class Point {
        public final double x;

        public final double y;

        public Point() {
            this(0, 0);
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Point))
                return false;

            Point that = (Point) o;

            return Double.compare(that.x, x) == 0 && Double.compare(that.y, y) == 0;
        }

        /**
         * Both +0.0 and -0.0 compare equal to +0.0d here and hash to 0. This is allowed because
         * equals, through Double.compare, only ever separates them.
         */
        @Override
        public int hashCode() {
            long temp;
            temp = x != +0.0d ? Double.doubleToLongBits(x) : 0L;
            int result = (int) (temp ^ (temp >>> 32));

            temp = y != +0.0d ? Double.doubleToLongBits(y) : 0L;
            return 31 * result + (int) (temp ^ (temp >>> 32));
        }

        @Override
        public String toString() {
            return "Point{" + "x=" + this.x + ", y=" + this.y + '}';
        }
    }

    /**
     * Even-odd ray test over the first four vertices. Note that ys comes before xs. Each edge
     * whose y-span straddles y and crosses to the right of x flips c. Example: for the square
     * (0,0), (10,0), (10,10), (0,10) and point (5,5), only the right edge qualifies, so the result
     * is true. Edges with equal end y never pass the straddle test, so their division is never
     * evaluated.
     */
    public static boolean isInsidePolygon(float[] ys, float[] xs, float x, float y) {
        final int contSize = 4;
        int j = contSize - 1;
        boolean c = false;
        for (int i = 0; i < contSize; i++) {
            if (((ys[i] > y) != (ys[j] > y)) && (x < ((xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])))
                c = !c;
            j = i;
        }
        return c;
    }

    /**
     * Returns the foot of the perpendicular from (quadX, quadY) to the line through the two
     * contour corners nearest to it, skipping corner edge (-1 skips none). With edge == -1 the
     * foot must lie strictly between those corners in x; otherwise one retry runs without the
     * second-nearest corner. It returns null when fewer than two corners qualify or when any step
     * throws, for example when both corners share an x and the Line constructor rejects them.
     */
    public static Point findClosestEdgePoint(float[] contour, float quadX, float quadY, int edge) {
        Point significantPoint = null;
        final int CONT_SIZE = 4;
        int minEdge = -1;
        int nextMinEdge = -1;
        float min = Float.MAX_VALUE;
        float nextMin = Float.MAX_VALUE;
        try {
            for (int i = 0; i < CONT_SIZE; i++) {
                if (i == edge)
                    continue;
                float distanceToPoint = (float) Math.sqrt(Math.pow(quadX - contour[i * 2], 2) + Math.pow(quadY - contour[i * 2 + 1], 2));

                if (distanceToPoint < min) {
                    nextMin = min;
                    min = distanceToPoint;

                    nextMinEdge = minEdge;
                    minEdge = i;
                } else if (distanceToPoint < nextMin) {
                    nextMin = distanceToPoint;

                    nextMinEdge = i;
                }
            }

            if (minEdge == -1 || nextMinEdge == -1)
                return null;
            Line l = new Line(new Point(contour[minEdge * 2], contour[minEdge * 2 + 1]), new Point(contour[nextMinEdge * 2], contour[nextMinEdge * 2 + 1]));

            // The perpendicular has slope -1/m, and substituting the point gives intercept quadY +
            // quadX/m.
            Line l2 = new Line(-1 / l.slope, quadX / l.slope + quadY);

            Point pointOfMaxDist = l.intersect(l2);

            if (edge == -1) {
                float x = (float) pointOfMaxDist.x;
                float y = (float) pointOfMaxDist.y;

                // cross product of the edge direction and the vector from the edge start to the point
                float cbordLineA = contour[nextMinEdge * 2 + 1] - contour[minEdge * 2 + 1];
                float cbordLineC = contour[nextMinEdge * 2] - contour[minEdge * 2];
                float maxDist = Math.abs(cbordLineA * (x - contour[minEdge * 2]) - cbordLineC * (y - contour[minEdge * 2 + 1]));

                boolean doesIntersect = (maxDist <= 0.01f);
                if (doesIntersect) {
                    final float accuracy = 0.01f;
                    // The foot passes when it is at least 0.01 inside the edge's x-range in either
                    // direction of travel. A foot at or beyond a corner triggers the retry.
                    boolean isIn0thAnd1stEdges = x - contour[minEdge * 2] >= accuracy && contour[nextMinEdge * 2] - x >= accuracy;
                    boolean isIn2ndAnd3rdEdges = x - contour[nextMinEdge * 2] >= accuracy && contour[minEdge * 2] - x >= accuracy;
                    doesIntersect = isIn0thAnd1stEdges || isIn2ndAnd3rdEdges;
                }

                if (!doesIntersect)
                    pointOfMaxDist = findClosestEdgePoint(contour, quadX, quadY, nextMinEdge);
            }
            significantPoint = pointOfMaxDist;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return significantPoint;
    }

    /**
     * Corners go in the order top-left, top-right, bottom-right, bottom-left, so contour needs at
     * least eight floats. For each cbord corner outside the mapped quad, the vector from its
     * closest edge point to the corner is a candidate, and the longest candidate is applied to
     * undestroyedQuad. Returns true only when all four corners were inside, and then the applied
     * offset is (0, 0).
     */
    public static boolean shiftRectInsidePolygon(float[] contour, RectF cbord, RectF undestroyedQuad, float rotationAngle, float zoom, Matrix matrix) {
        final int contSize = 4;
        final int contPoints = contSize + 1;

        contour[0] = undestroyedQuad.left;
        contour[1] = undestroyedQuad.top;
        contour[2] = undestroyedQuad.right;
        contour[3] = undestroyedQuad.top;
        contour[4] = undestroyedQuad.right;
        contour[5] = undestroyedQuad.bottom;
        contour[6] = undestroyedQuad.left;
        contour[7] = undestroyedQuad.bottom;

        // QUAD UNDESTROYED
        matrix.reset();
        // One axis carries the zoom: zoom 2 gives factors 2 and 1, zoom 0.5 gives 1 and 2, and
        // zoom 1 gives 1 and 1.
        float globalZoomX = zoom > 1.0f ? zoom : 1.0f;
        float globalZoomY = zoom < 1.0f ? 1.0f / zoom : 1.0f;
        //firstly we rotate image
        matrix.setRotate(rotationAngle, undestroyedQuad.centerX(), undestroyedQuad.centerY());
        //secondly we fit it to cbord boundaries
        matrix.preScale(1.0f / globalZoomX, 1.0f / globalZoomY, undestroyedQuad.centerX(), undestroyedQuad.centerY());
        //return value
        matrix.postScale(globalZoomX, globalZoomY, undestroyedQuad.centerX(), undestroyedQuad.centerY());
        // Each point is first scaled by 1/g about the centre, then rotated, then scaled by g,
        // because preScale acts before the rotation and postScale after it.
        matrix.mapPoints(contour);
        //create contour

        float[] fy = new float[contPoints];
        float[] fx = new float[contPoints];
        // The fifth vertex repeats the first: with eight floats, i = 4 gives ox 8, which wraps to
        // 0.
        for (int i = 0; i < contPoints; i++) {
            int ox = i * 2;
            if (ox + 1 >= contour.length) {
                ox = 0;
            }
            fx[i] = contour[ox];
            fy[i] = contour[ox + 1];
        }
        boolean significantChange = false;
        // stays true while the first three corners lie inside the polygon
        boolean cornersInside = true;

        float closestAddX2 = 0;
        float closestAddY2 = 0;

        if (!isInsidePolygon(fy, fx, cbord.left, cbord.top)) {
            cornersInside = false;
            Point point = findClosestEdgePoint(contour, cbord.left, cbord.top, -1);
            if (point != null) {
                closestAddX2 = cbord.left - (float) point.x;
                closestAddY2 = cbord.top - (float) point.y;
            }
        }

        if (!isInsidePolygon(fy, fx, cbord.right, cbord.top)) {
            cornersInside = false;
            Point point = findClosestEdgePoint(contour, cbord.right, cbord.top, -1);
            if (point != null) {
                float candidateAddX = cbord.right - (float) point.x;
                float candidateAddY = cbord.top - (float) point.y;
                double candidateAddDist = Math.sqrt(candidateAddX * candidateAddX + candidateAddY * candidateAddY);
                double closestAddDist = Math.sqrt(closestAddX2 * closestAddX2 + closestAddY2 * closestAddY2);

                // The larger correction wins so that one offset covers the worst corner. Example:
                // offsets (-3,-4) and (1,0) have lengths 5 and 1, so (-3,-4) is kept.
                if (candidateAddDist > closestAddDist) {
                    closestAddX2 = candidateAddX;
                    closestAddY2 = candidateAddY;
                }
            }
        }

        if (!isInsidePolygon(fy, fx, cbord.left, cbord.bottom)) {
            cornersInside = false;
            Point point = findClosestEdgePoint(contour, cbord.left, cbord.bottom, -1);
            if (point != null) {
                float candidateAddX = cbord.left - (float) point.x;
                float candidateAddY = cbord.bottom - (float) point.y;
                double candidateAddDist = Math.sqrt(candidateAddX * candidateAddX + candidateAddY * candidateAddY);
                double closestAddDist = Math.sqrt(closestAddX2 * closestAddX2 + closestAddY2 * closestAddY2);
                if (candidateAddDist > closestAddDist) {
                    closestAddX2 = candidateAddX;
                    closestAddY2 = candidateAddY;
                }
            }
        }

        if (!isInsidePolygon(fy, fx, cbord.right, cbord.bottom)) {
            Point point = findClosestEdgePoint(contour, cbord.right, cbord.bottom, -1);
            if (point != null) {
                float candidateAddX = cbord.right - (float) point.x;
                float candidateAddY = cbord.bottom - (float) point.y;
                double candidateAddDist = Math.sqrt(candidateAddX * candidateAddX + candidateAddY * candidateAddY);
                double closestAddDist = Math.sqrt(closestAddX2 * closestAddX2 + closestAddY2 * closestAddY2);
                if (candidateAddDist > closestAddDist) {
                    closestAddX2 = candidateAddX;
                    closestAddY2 = candidateAddY;
                }
            }
        } else {
            significantChange = cornersInside;
        }

        undestroyedQuad.offset(closestAddX2, closestAddY2);
        return significantChange;
    }
}
