/*
 * Clips or outlines a canvas to a rectangle kept in unit coordinates and shrunk by the margin in
 * the inherited clip params. When the radius is non-zero or path use is forced, the work goes to a
 * cached PathClip built from the margined rectangle. Otherwise the margined rectangle is mapped
 * through the matrix and used directly. setClipParams and edit drop the cached path, and only the
 * rectangle is parcelled or serialized.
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

import java.util.Locale;

public class RectClip extends Clip {

    /**
     * SVG path commands: move to left,top, go across by width and down by height, go back to left
     * and then top, and close. The six arguments are left, top, width, height, left, top.
     */
    private static final String RECT_TO_SVG_PATH = "M%f,%fh%fv%fH%fV%fz";

    private final RectF mRectF;
    /**
     * Scratch rectangle that marginRect overwrites on each drawing call and in getRoundedClip, so
     * its contents last only until the next such call.
     */
    private final RectF reusedRectF = new RectF();
    private ClipParams roundedClipParams = new ClipParams();
    private PathClip roundedClip;
    private final boolean mForceUsePath;

    public RectClip(RectF rectF) {
        this(rectF, false);
    }

    public RectClip(RectF rectF, boolean forceUsePath) {
        mRectF = new RectF(rectF);
        mForceUsePath = forceUsePath;
    }

    /**
     * Builds the path once from the margined rectangle, with each coordinate multiplied by 250.
     * The margin is already in the geometry, so the params handed to the path are a copy with
     * margin 0, which keeps it from being applied twice.
     */
    private PathClip getRoundedClip() {
        if (roundedClip == null) {
            marginRect(reusedRectF);
            roundedClip = new PathClip(String.format(
                    Locale.US,
                    RECT_TO_SVG_PATH,
                    reusedRectF.left * 250F,
                    reusedRectF.top * 250F,
                    reusedRectF.width() * 250F,
                    reusedRectF.height() * 250F,
                    reusedRectF.left * 250F,
                    reusedRectF.top * 250F
            ), null);
        }
        roundedClipParams.set(mClipParams);
        roundedClipParams.setMargin(0);
        roundedClip.setClipParams(roundedClipParams);
        return roundedClip;
    }

    private void marginRect(RectF dst) {
        marginRect(mRectF, mClipParams, dst);
    }

    /**
     * Scales the margin by 0.038, insets by it, then clamps to the unit square inset by twice
     * that. Example: margin 1 and src (0,0,1,1) give (0.038,0.038,0.962,0.962), then
     * (0.076,0.076,0.924,0.924).
     */
    public static void marginRect(RectF src, ClipParams clipParams, RectF dst) {
        final float margin = clipParams.getMargin() * 0.038F;
        dst.set(src);
        dst.inset(margin, margin);
        dst.intersect(margin * 2F, margin * 2F, 1F - margin * 2F, 1F - margin * 2F);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Clip clone() {
        // The clone gets its own ClipParams copy, so later changes to its params leave this clip
        // untouched.
        RectClip clip = new RectClip(mRectF, mForceUsePath);
        ClipParams params = new ClipParams();
        params.set(mClipParams);
        clip.setClipParams(params);
        return clip;
    }

    @Override
    public void setClipParams(ClipParams clipParams) {
        // Drops the cached path only when path mode applies under the new params and margin or
        // radius really changed.
        if ((mForceUsePath || (clipParams.getRadius() != 0)) && (roundedClip != null)
                && ((mClipParams.getMargin() != clipParams.getMargin())
                || (mClipParams.getRadius() != clipParams.getRadius()))) {
            roundedClip = null;
        }
        super.setClipParams(clipParams);
    }

    @Override
    public boolean contains(float x, float y) {
        // Hit testing uses the raw rectangle, not the margined one.
        return mRectF.contains(x, y);
    }

    @Override
    public void doClip(Canvas canvas, Matrix matrix, Region.Op regionOp) {
        if (mForceUsePath || (mClipParams.getRadius() != 0)) {
            getRoundedClip().doClip(canvas, matrix, regionOp);
        } else {
            marginRect(reusedRectF);
            matrix.mapRect(reusedRectF);
            canvas.clipRect(reusedRectF, regionOp);
        }
    }

    @Override
    public void drawClip(Canvas canvas, Paint paint, PointF center, Matrix matrix) {
        if (mForceUsePath || (mClipParams.getRadius() != 0)) {
            getRoundedClip().drawClip(canvas, paint, center, matrix);
        } else {
            marginRect(reusedRectF);
            matrix.mapRect(reusedRectF);
            canvas.drawRect(reusedRectF, paint);
        }
    }

    /**
     * Always uses the path form, even when the radius is zero.
     */
    public Path getPath(Matrix matrix) {
        return getRoundedClip().getPath(matrix);
    }

    @Override
    public String serializeToString() {
        return UtilsCommon.rectToString(mRectF);
    }

    @Override
    public void edit(RectF rectF) {
        mRectF.set(rectF);
        roundedClip = null;
    }

    @Override
    public RectF getBounds() {
        return mRectF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        mRectF.writeToParcel(dest, flags);
    }

    public RectClip(Parcel in) {
        mRectF = RectF.CREATOR.createFromParcel(in);
        // mForceUsePath is never restored from a parcel or a string.
        mForceUsePath = false;
    }

    public RectClip(String serialized) {
        mRectF = UtilsCommon.parseRect(serialized);
        mForceUsePath = false;
    }

    public static final Parcelable.Creator<RectClip> CREATOR =
            new Parcelable.Creator<RectClip>() {
                @Override
                public RectClip createFromParcel(Parcel source) {
                    // Delegates to Clip's reader and casts, so a parcel holding another Clip
                    // subclass throws ClassCastException.
                    return (RectClip) Clip.createFromParcel(source);
                }

                @Override
                public RectClip[] newArray(int size) {
                    return new RectClip[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RectClip)) return false;

        RectClip rectClip = (RectClip) o;

        // Compares only the rectangle and ignores the clip params and the force-path flag.
        return !(mRectF != null ? !mRectF.equals(rectClip.mRectF) : rectClip.mRectF != null);
    }
}
