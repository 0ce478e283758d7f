/*
 * A mutable pair of float width and height. It can be parcelled, stored in a Bundle under its
 * simple class name, and parsed from text such as "1920x1080". Writing and reading the parcel both
 * go width then height and must stay in that order.
 */
package com.norvenia.stickers.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.stickers.utils.UtilsCommon;

public class SizeF implements Parcelable {

    public static final String EXTRA = SizeF.class.getSimpleName();
    public static final String TAG = UtilsCommon.getTag(EXTRA);

    public float width;
    public float height;

    public SizeF() {
    }

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public SizeF(SizeF src) {
        this.width = src.width;
        this.height = src.height;
    }

    public void set(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final void negate() {
        this.width = -this.width;
        this.height = -this.height;
    }

    public final void offset(float dw, float dh) {
        this.width += dw;
        this.height += dh;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(this.width);
        parcel.writeFloat(this.height);
    }

    public SizeF(Parcel in) {
        this.width = in.readFloat();
        this.height = in.readFloat();
    }

    public static final Creator<SizeF> CREATOR = new ClassLoaderCreator<SizeF>() {
        @Override
        public SizeF createFromParcel(Parcel in, ClassLoader loader) {
            return new SizeF(in);
        }

        @Override
        public SizeF createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public SizeF[] newArray(int size) {
            return new SizeF[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof SizeF) {
            final SizeF other = (SizeF) obj;
            // Uses exact float ==, so 0.0f and -0.0f match, while NaN fields never match.
            return width == other.width && height == other.height;
        }
        return false;
    }

    public final boolean equals(float w, float h) {
        return width == w && height == h;
    }

    @Override
    public int hashCode() {
        // A zero of either sign adds 0, because -0.0f != +0.0f is false; this matches equals.
        // Otherwise the result is width bits times 31 plus height bits.
        return (width != +0.0f ? Float.floatToIntBits(width) * 31 : 0)
                + (height != +0.0f ? Float.floatToIntBits(height) : 0);
    }

    @Override
    public String toString() {
        return "Size(" + width + "; " + height + ")";
    }

    public static SizeF getFrom(Bundle bundle) {
        // Returns null when the bundle is null, lacks the key, or holds something other than a
        // SizeF there.
        return bundle != null && bundle.containsKey(EXTRA) ? ((bundle.getParcelable(EXTRA) instanceof SizeF) ? (SizeF) bundle.getParcelable(EXTRA) :
                null) : null;
    }

    /**
     * Both sides of the first "x" must parse as integers: "1920x1080" gives 1920.0 by 1080.0.
     * "1.5x2", text with no "x" (substring(0, -1) throws), null and empty input all yield null.
     */
    public static SizeF parse(String string) {
        if (!TextUtils.isEmpty(string)) {
            try {
                int ind = string.indexOf("x");
                return new SizeF(Integer.valueOf(string.substring(0, ind)),
                        Integer.valueOf(string.substring(ind + 1)));
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        return null;
    }
}
