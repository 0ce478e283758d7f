/*
 * Parses the SVG path data twice. The constructor parses it into originalPath together with a
 * polygon used for hit tests. getPath parses it again whenever the params' radius or margin
 * change, building a rounded path that is then shrunk about the center of the bounds. Moves made
 * by edit live apart in editMatrix and are applied after parsing, so the parsed shape never
 * changes. The drawn shape is cached in drawPath and copied into resultPath on each call; clipping
 * and drawing both use it. Parcels carry the path data, the bounds and the nine matrix values, in
 * that order.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.stickers.path.RoundedCornersPath;
import com.norvenia.stickers.path.SVGPathParser;

import java.util.Objects;

/**
 * A clip of any shape, given as SVG path data in a 250 x 250 space (the collage side is 250).
 * Corners are rounded by the clip params' radius and the shape is shrunk by their margin.
 */
public class PathClip extends Clip {

    /**
     * Path data units per collage side.
     */
    private static final float SVG_SCALE = 1F / 250F;
    /**
     * Turns clip params into collage units: a margin of 2 becomes 0.076 of the collage side, and
     * radius uses the same unit.
     */
    private static final float MARGIN_UNIT = 0.038F;

    private final String pathData;
    /**
     * Maps the parsed shape to where the clip is now (changed by edit).
     */
    private final Matrix editMatrix = new Matrix();

    private final Path originalPath;
    /**
     * Given to the path the constructor parses; contains tests points against it in the unedited
     * shape's coordinates.
     */
    private final PolygonSupport polygon = new PolygonSupport();
    private final RectF bounds = new RectF();

    private final Path drawPath = new Path();
    private final Path resultPath = new Path();
    /**
     * These start at -1, so the first getPath call builds drawPath whenever the params are not
     * negative.
     */
    private float drawRadius = -1F;
    private float drawMargin = -1F;

    /**
     * bounds, when given, replace the bounds computed from the path.
     */
    public PathClip(String pathData, RectF bounds) {
        this(pathData, bounds, null);
    }

    private PathClip(String pathData, RectF bounds, Matrix editMatrix) {
        // A null string becomes empty and parsing is skipped, which leaves an empty path and,
        // unless bounds are given, zero-size bounds.
        this.pathData = pathData != null ? pathData : "";
        if (editMatrix != null) {
            this.editMatrix.set(editMatrix);
        }
        RoundedCornersPath parsed = new RoundedCornersPath(polygon);
        if (!TextUtils.isEmpty(this.pathData)) {
            SVGPathParser.parsePathData(this.pathData, SVG_SCALE, parsed);
        }
        originalPath = new Path(parsed);
        if (bounds != null) {
            this.bounds.set(bounds);
        } else {
            originalPath.computeBounds(this.bounds, true);
        }
    }

    /**
     * The shape in collage coordinates, without rounding or margin.
     */
    public Path getOriginalPath() {
        Path path = new Path(originalPath);
        path.transform(editMatrix);
        return path;
    }

    /**
     * The shape as drawn, rounded and shrunk by the params, mapped by the matrix.
     */
    public Path getPath(Matrix matrix) {
        float radius = mClipParams.getRadius() * MARGIN_UNIT;
        float margin = mClipParams.getMargin() * MARGIN_UNIT;
        // Rebuilds only when the scaled radius or margin differs from the cached value. Editing
        // needs no rebuild, because editMatrix is applied afterwards.
        if (radius != drawRadius || margin != drawMargin) {
            drawRadius = radius;
            drawMargin = margin;
            RoundedCornersPath rounded = new RoundedCornersPath(null);
            rounded.radius = radius;
            if (!TextUtils.isEmpty(pathData)) {
                SVGPathParser.parsePathData(pathData, SVG_SCALE, rounded);
            }
            drawPath.set(rounded);
            // Example: bounds 1 x 1 centred at (0.5,0.5) with a margin of 0.076 scale the shape by
            // 0.848 about the center, which leaves a gap of 0.076 on each side. A margin of half a
            // side or more is skipped, because the scale would be zero or negative.
            if (margin > 0 && bounds.width() > 2 * margin && bounds.height() > 2 * margin) {
                Matrix shrink = new Matrix();
                shrink.setScale((bounds.width() - 2 * margin) / bounds.width(),
                        (bounds.height() - 2 * margin) / bounds.height(), bounds.centerX(), bounds.centerY());
                drawPath.transform(shrink);
            }
        }
        // The returned path is resultPath itself, and the next getPath call overwrites it.
        resultPath.set(drawPath);
        resultPath.transform(editMatrix);
        if (matrix != null) {
            resultPath.transform(matrix);
        }
        return resultPath;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Clip clone() {
        PathClip clone = new PathClip(pathData, bounds, editMatrix);
        clone.setClipParams(mClipParams);
        return clone;
    }

    @Override
    public boolean contains(float x, float y) {
        // Points are mapped back through the inverse of editMatrix into the polygon's coordinates.
        // A matrix that cannot be inverted, such as after editing to zero width, counts as no hit.
        if (editMatrix.isIdentity()) {
            return polygon.contains(x, y);
        }
        Matrix inverse = new Matrix();
        if (!editMatrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return polygon.contains(point[0], point[1]);
    }

    @Override
    public void doClip(Canvas canvas, Matrix matrix, Region.Op regionOp) {
        canvas.clipPath(getPath(matrix), regionOp);
    }

    @Override
    public void drawClip(Canvas canvas, Paint paint, PointF center, Matrix matrix) {
        canvas.drawPath(getPath(matrix), paint);
    }

    @Override
    public String serializeToString() {
        return pathData;
    }

    @Override
    public void edit(RectF rectF) {
        RectF current = getBounds();
        Matrix move = new Matrix();
        move.setRectToRect(current, rectF, Matrix.ScaleToFit.FILL);
        // postConcat stacks edits on top of one another. Bounds (0,0,0.5,0.5) edited to
        // (0.5,0.5,1,1) add a translation of 0.5 on both axes, and getBounds then returns the new
        // rectangle.
        editMatrix.postConcat(move);
    }

    @Override
    public RectF getBounds() {
        RectF result = new RectF(bounds);
        editMatrix.mapRect(result);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(pathData);
        bounds.writeToParcel(dest, flags);
        float[] values = new float[9];
        editMatrix.getValues(values);
        dest.writeFloatArray(values);
    }

    public PathClip(Parcel in) {
        // Reads in the order writeToParcel wrote: path data, then bounds, then the matrix values.
        this(in.readString(), RectF.CREATOR.createFromParcel(in), readMatrix(in));
    }

    private static Matrix readMatrix(Parcel in) {
        float[] values = in.createFloatArray();
        Matrix matrix = new Matrix();
        // Missing values, or an array of another size, leave the identity matrix.
        if (values != null && values.length == 9) {
            matrix.setValues(values);
        }
        return matrix;
    }

    public static final Parcelable.Creator<PathClip> CREATOR = new Parcelable.Creator<PathClip>() {
        @Override
        public PathClip createFromParcel(Parcel source) {
            return (PathClip) Clip.createFromParcel(source);
        }

        @Override
        public PathClip[] newArray(int size) {
            return new PathClip[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathClip)) return false;
        PathClip that = (PathClip) o;
        // Compares the path data and the edited bounds. The params take no part, as in hashCode.
        return pathData.equals(that.pathData) && getBounds().equals(that.getBounds());
    }

    @Override
    public int hashCode() {
        return Objects.hash(pathData, getBounds());
    }
}
