/*
 * Holds the drawing settings for collage cells as plain fields that are copied, compared and
 * parcelled. The copy constructor and set copy every field, including inShadow, which the
 * ten-argument constructor leaves at zero and which has no editable flag. Equality and hashing use
 * the six float values only, so two params that differ only in their editable flags are equal. A
 * parcel holds the six floats in field order followed by a five-element boolean array of flags,
 * and the Parcel constructor reads them back in that same order.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How clipped photo cells of a collage are drawn: the gap between cells (margin, in units of
 * 0.038 of the collage side), the gap around the whole collage (outerMargin), the corner radius,
 * the edge blur, the drop shadow outside and the shadow inside each cell. The flags tell which of
 * the first five values the editor lets the user change.
 */
public class ClipParams implements Parcelable {

    private float margin;
    private float outerMargin;
    /**
     * Also in units of 0.038 of the collage side, since PathClip scales it by the same factor as
     * margin.
     */
    private float radius;
    private float blurSize;
    private float outShadow;
    /**
     * Only copying from another params or reading a parcel sets inShadow; no constructor argument
     * or setter takes it.
     */
    private float inShadow;

    private boolean marginEditable;
    private boolean outerMarginEditable;
    private boolean radiusEditable;
    private boolean blurSizeEditable;
    private boolean outShadowEditable;

    public ClipParams() {
    }

    public ClipParams(ClipParams src) {
        set(src);
    }

    public ClipParams(float margin, float outerMargin, float radius, float blurSize, float outShadow,
                      boolean marginEditable, boolean outerMarginEditable, boolean radiusEditable,
                      boolean blurSizeEditable, boolean outShadowEditable) {
        this.margin = margin;
        this.outerMargin = outerMargin;
        this.radius = radius;
        this.blurSize = blurSize;
        this.outShadow = outShadow;
        this.marginEditable = marginEditable;
        this.outerMarginEditable = outerMarginEditable;
        this.radiusEditable = radiusEditable;
        this.blurSizeEditable = blurSizeEditable;
        this.outShadowEditable = outShadowEditable;
    }

    /**
     * Copies values and flags from src into this object in place, so every holder of this instance
     * sees the change. src must not be null.
     */
    public void set(ClipParams src) {
        margin = src.margin;
        outerMargin = src.outerMargin;
        radius = src.radius;
        blurSize = src.blurSize;
        outShadow = src.outShadow;
        inShadow = src.inShadow;
        marginEditable = src.marginEditable;
        outerMarginEditable = src.outerMarginEditable;
        radiusEditable = src.radiusEditable;
        blurSizeEditable = src.blurSizeEditable;
        outShadowEditable = src.outShadowEditable;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getOuterMargin() {
        return outerMargin;
    }

    public float getRadius() {
        return radius;
    }

    public float getBlurSize() {
        return blurSize;
    }

    public float getOutShadow() {
        return outShadow;
    }

    public float getInShadow() {
        return inShadow;
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
     * floatToIntBits in hashCode, so equal params hash alike. The editable flags take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClipParams that = (ClipParams) o;
        return Float.compare(that.margin, margin) == 0 && Float.compare(that.outerMargin, outerMargin) == 0
                && Float.compare(that.radius, radius) == 0 && Float.compare(that.blurSize, blurSize) == 0
                && Float.compare(that.outShadow, outShadow) == 0 && Float.compare(that.inShadow, inShadow) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(margin);
        result = 31 * result + Float.floatToIntBits(outerMargin);
        result = 31 * result + Float.floatToIntBits(radius);
        result = 31 * result + Float.floatToIntBits(blurSize);
        result = 31 * result + Float.floatToIntBits(outShadow);
        return 31 * result + Float.floatToIntBits(inShadow);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(margin);
        dest.writeFloat(outerMargin);
        dest.writeFloat(radius);
        dest.writeFloat(blurSize);
        dest.writeFloat(outShadow);
        dest.writeFloat(inShadow);
        // The flags travel as one array, so the reader can check its length before using it.
        dest.writeBooleanArray(new boolean[]{marginEditable, outerMarginEditable, radiusEditable,
                blurSizeEditable, outShadowEditable});
    }

    protected ClipParams(Parcel in) {
        margin = in.readFloat();
        outerMargin = in.readFloat();
        radius = in.readFloat();
        blurSize = in.readFloat();
        outShadow = in.readFloat();
        inShadow = in.readFloat();
        boolean[] editable = in.createBooleanArray();
        // A missing array, or one of another length, leaves all five flags false.
        if (editable != null && editable.length == 5) {
            marginEditable = editable[0];
            outerMarginEditable = editable[1];
            radiusEditable = editable[2];
            blurSizeEditable = editable[3];
            outShadowEditable = editable[4];
        }
    }

    public static final Creator<ClipParams> CREATOR = new Creator<ClipParams>() {
        @Override
        public ClipParams createFromParcel(Parcel source) {
            return new ClipParams(source);
        }

        @Override
        public ClipParams[] newArray(int size) {
            return new ClipParams[size];
        }
    };
}
