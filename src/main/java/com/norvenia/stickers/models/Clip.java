package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The shape a collage cell shows its photo in, in unit coordinates of the collage (0..1 on each
 * axis), drawn with the collage's clip params. Parcels carry the kind of shape, the params and
 * then the shape's own data.
 */
public abstract class Clip implements Parcelable {

    /**
     * Stroke width of a clip's outline in pixels.
     */
    public static final float DEFAULT_DRAW_STROKE_WIDTH = 4F;

    private static final String KIND_RECT = "rect";
    private static final String KIND_PATH = "path";
    private static final String KIND_MULTI_RECT = "multi_rect";

    protected ClipParams mClipParams = new ClipParams();

    public ClipParams getClipParams() {
        return mClipParams;
    }

    public void setClipParams(ClipParams clipParams) {
        mClipParams = clipParams;
    }

    /**
     * Whether the user may move this clip's edges.
     */
    public abstract boolean isEditable();

    @Override
    public abstract Clip clone();

    public abstract boolean contains(float x, float y);

    /**
     * As contains, but a point up to tolerance outside the shape on either axis counts too.
     */
    public boolean contains(float x, float y, float tolerance) {
        return contains(x, y)
                || contains(x - tolerance, y) || contains(x + tolerance, y)
                || contains(x, y - tolerance) || contains(x, y + tolerance);
    }

    /**
     * Restricts the canvas to the clip mapped by the matrix.
     */
    public void doClip(Canvas canvas, Matrix matrix) {
        doClip(canvas, matrix, Region.Op.INTERSECT);
    }

    public abstract void doClip(Canvas canvas, Matrix matrix, Region.Op regionOp);

    /**
     * Draws the clip's shape mapped by the matrix with the paint; center, when given, is the size
     * of the content the outline belongs to.
     */
    public abstract void drawClip(Canvas canvas, Paint paint, PointF center, Matrix matrix);

    public abstract String serializeToString();

    /**
     * Moves the clip to the given bounds.
     */
    public abstract void edit(RectF rectF);

    public abstract RectF getBounds();

    private String getKind() {
        if (this instanceof RectClip) {
            return KIND_RECT;
        } else if (this instanceof PathClip) {
            return KIND_PATH;
        } else if (this instanceof MultiRectClip) {
            return KIND_MULTI_RECT;
        }
        throw new IllegalStateException("Unknown clip " + getClass());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The kind and the params; subclasses then write their own data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getKind());
        dest.writeParcelable(mClipParams, flags);
    }

    public static Clip createFromParcel(Parcel source) {
        String kind = source.readString();
        ClipParams params = source.readParcelable(ClipParams.class.getClassLoader());
        final Clip clip;
        if (KIND_RECT.equals(kind)) {
            clip = new RectClip(source);
        } else if (KIND_PATH.equals(kind)) {
            clip = new PathClip(source);
        } else if (KIND_MULTI_RECT.equals(kind)) {
            clip = new MultiRectClip(source);
        } else {
            throw new IllegalArgumentException("Unknown clip kind " + kind);
        }
        if (params != null) {
            clip.setClipParams(params);
        }
        return clip;
    }

    public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel source) {
            return Clip.createFromParcel(source);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };
}
