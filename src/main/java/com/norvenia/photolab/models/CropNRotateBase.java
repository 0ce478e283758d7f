package com.norvenia.photolab.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * How the user cropped, rotated and flipped one input image. cropRect is in fractions of the
 * unrotated, unflipped source (0..1 on each axis); flip holds bit 1 for a vertical and bit 2 for a
 * horizontal flip. The remaining fields restore the crop view's zoom and position.
 */
public class CropNRotateBase implements Parcelable {

    public RectF cropRect;
    public int rotateDegrees;
    public int flip;
    /**
     * Aspect (width / height) of the crop viewport; 0 means the image's own aspect.
     */
    public float aspect;

    public PointF pointF;
    public float scale;
    public float minimumScale;
    public float lastManualScale;
    public PointF lastManualPoint;

    /**
     * The crop of fixed combo content as the server gave it ({left, top, right, bottom}); sent
     * back unchanged.
     */
    public double[] fixedCrop;

    public CropNRotateBase() {
    }

    public CropNRotateBase(CropNRotateBase src) {
        cropRect = src.cropRect != null ? new RectF(src.cropRect) : null;
        rotateDegrees = src.rotateDegrees;
        flip = src.flip;
        aspect = src.aspect;
        pointF = src.pointF != null ? new PointF(src.pointF.x, src.pointF.y) : null;
        scale = src.scale;
        minimumScale = src.minimumScale;
        lastManualScale = src.lastManualScale;
        lastManualPoint = src.lastManualPoint != null ? new PointF(src.lastManualPoint.x, src.lastManualPoint.y) : null;
        fixedCrop = src.fixedCrop != null ? src.fixedCrop.clone() : null;
    }

    public boolean hasCrop() {
        return cropRect != null && !cropRect.isEmpty();
    }

    /**
     * Nothing was done to the image: no crop, rotation or flip.
     */
    public boolean isEmpty() {
        return !hasCrop() && rotateDegrees % 360 == 0 && flip == 0;
    }

    /**
     * The crop as a combo document stores it, {left, top, right, bottom}: the server's own crop
     * for fixed content, else the user's crop; null without either.
     */
    public double[] getDocContentCrop() {
        if (fixedCrop != null) {
            return fixedCrop;
        }
        if (cropRect == null) {
            return null;
        }
        return new double[]{cropRect.left, cropRect.top, cropRect.right, cropRect.bottom};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CropNRotateBase that = (CropNRotateBase) o;
        return rotateDegrees == that.rotateDegrees
                && flip == that.flip
                && Float.compare(that.aspect, aspect) == 0
                && Objects.equals(cropRect, that.cropRect)
                && Arrays.equals(fixedCrop, that.fixedCrop);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(cropRect, rotateDegrees, flip, aspect);
        return 31 * result + Arrays.hashCode(fixedCrop);
    }

    @Override
    public String toString() {
        return "CropNRotateBase{cropRect=" + cropRect + ", rotateDegrees=" + rotateDegrees + ", flip=" + flip
                + ", aspect=" + aspect + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Points are written as a flag then x and y; the read order matches exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(cropRect, flags);
        dest.writeInt(rotateDegrees);
        dest.writeInt(flip);
        dest.writeFloat(aspect);
        writePoint(dest, pointF);
        dest.writeFloat(scale);
        dest.writeFloat(minimumScale);
        dest.writeFloat(lastManualScale);
        writePoint(dest, lastManualPoint);
        dest.writeDoubleArray(fixedCrop);
    }

    protected CropNRotateBase(Parcel in) {
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        rotateDegrees = in.readInt();
        flip = in.readInt();
        aspect = in.readFloat();
        pointF = readPoint(in);
        scale = in.readFloat();
        minimumScale = in.readFloat();
        lastManualScale = in.readFloat();
        lastManualPoint = readPoint(in);
        fixedCrop = in.createDoubleArray();
    }

    private static void writePoint(Parcel dest, PointF point) {
        if (point == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeFloat(point.x);
            dest.writeFloat(point.y);
        }
    }

    private static PointF readPoint(Parcel in) {
        return in.readInt() == 0 ? null : new PointF(in.readFloat(), in.readFloat());
    }

    public static final Creator<CropNRotateBase> CREATOR = new Creator<CropNRotateBase>() {
        @Override
        public CropNRotateBase createFromParcel(Parcel source) {
            return new CropNRotateBase(source);
        }

        @Override
        public CropNRotateBase[] newArray(int size) {
            return new CropNRotateBase[size];
        }
    };
}
