/*
 * Keeps its own copies of the rectangles, in collage unit coordinates, and draws, clips and
 * hit-tests them as one shape. Hit tests use the rectangles as given, while clipping and drawing
 * first shrink each one by the margin and then map it by the caller's matrix. edit rewrites the
 * stored rectangles in place, so getBounds changes along with them, and equality compares only the
 * rectangles.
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

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A clip made of several rectangles that show one photo together, each shrunk by the margin as
 * a RectClip is.
 */
public class MultiRectClip extends Clip {

    private final ArrayList<RectF> rects = new ArrayList<>();
    /**
     * Scratch objects reused on every draw and clip. The path that buildPath returns is
     * overwritten by the next call, so a caller must use it at once.
     */
    private final RectF reusedRectF = new RectF();
    private final Path reusedPath = new Path();

    public MultiRectClip(List<RectF> rects) {
        for (RectF rect : rects) {
            this.rects.add(new RectF(rect));
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Clip clone() {
        MultiRectClip clone = new MultiRectClip(rects);
        // The clone gets fresh copies of the rectangles but shares the same params object, so
        // changing a field of one clip's params shows in the other.
        clone.setClipParams(mClipParams);
        return clone;
    }

    @Override
    public boolean contains(float x, float y) {
        for (RectF rect : rects) {
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    private Path buildPath(Matrix matrix) {
        reusedPath.reset();
        for (RectF rect : rects) {
            RectClip.marginRect(rect, mClipParams, reusedRectF);
            matrix.mapRect(reusedRectF);
            reusedPath.addRect(reusedRectF, Path.Direction.CW);
        }
        return reusedPath;
    }

    @Override
    public void doClip(Canvas canvas, Matrix matrix, Region.Op regionOp) {
        canvas.clipPath(buildPath(matrix), regionOp);
    }

    @Override
    public void drawClip(Canvas canvas, Paint paint, PointF center, Matrix matrix) {
        for (RectF rect : rects) {
            RectClip.marginRect(rect, mClipParams, reusedRectF);
            matrix.mapRect(reusedRectF);
            canvas.drawRect(reusedRectF, paint);
        }
    }

    /**
     * The rectangles one after another, separated by ';'.
     */
    @Override
    public String serializeToString() {
        StringBuilder sb = new StringBuilder();
        for (RectF rect : rects) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(UtilsCommon.rectToString(rect));
        }
        return sb.toString();
    }

    /**
     * Moves and scales all rectangles together so their union fills rectF.
     */
    @Override
    public void edit(RectF rectF) {
        // Example: rectangles (0,0,0.5,1) and (0.5,0,1,1) have bounds (0,0,1,1). Editing to
        // (0,0,0.5,0.5) halves both axes and gives (0,0,0.25,0.5) and (0.25,0,0.5,0.5).
        RectF bounds = getBounds();
        Matrix move = new Matrix();
        move.setRectToRect(bounds, rectF, Matrix.ScaleToFit.FILL);
        for (RectF rect : rects) {
            move.mapRect(rect);
        }
    }

    @Override
    public RectF getBounds() {
        // RectF.union sets an empty rectangle to its argument, so the first rectangle is taken
        // whole instead of being stretched to include the origin.
        RectF bounds = new RectF();
        for (RectF rect : rects) {
            bounds.union(rect);
        }
        return bounds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(rects);
    }

    public MultiRectClip(Parcel in) {
        // Reads the list written by writeTypedList, after Clip.createFromParcel has already read
        // the kind and the params.
        this(in.createTypedArrayList(RectF.CREATOR));
    }

    public static final Parcelable.Creator<MultiRectClip> CREATOR = new Parcelable.Creator<MultiRectClip>() {
        @Override
        public MultiRectClip createFromParcel(Parcel source) {
            // Goes through Clip.createFromParcel, which expects the kind header first; a parcel of
            // another clip kind fails the cast.
            return (MultiRectClip) Clip.createFromParcel(source);
        }

        @Override
        public MultiRectClip[] newArray(int size) {
            return new MultiRectClip[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultiRectClip)) return false;
        return rects.equals(((MultiRectClip) o).rects);
    }

    @Override
    public int hashCode() {
        // Hashes the same rectangles that equals compares, in list order.
        return Arrays.hashCode(rects.toArray());
    }
}
