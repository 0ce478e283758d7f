/*
 * Chooses the Layout for a new image. getLayout tries these in order: an explicit width and
 * height, a set aspect ratio, the image's own size when useBackgroundSize is set, and otherwise
 * the image's ratio with a check against upscaling. UNSPECIFIED (0) marks a field as unset.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class TargetSizeStrategy implements Parcelable {
    private static final String TAG = UtilsCommon.getTag("TargetSizeStrategy");

    public static final int UNSPECIFIED = 0;

    /**
     * Every field is unset, so getLayout reads the image and decides from its size.
     */
    public static TargetSizeStrategy DEFAULT = new TargetSizeStrategy(false, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);
    /**
     * Returns the image's own dimensions whenever they can be read.
     */
    public static TargetSizeStrategy USE_BACKGROUND_SIZE = new TargetSizeStrategy(true, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);

    private final boolean mUseBackgroundSize;
    private final float mAspectRatio;
    private final int mMaxSize;
    private final int mWidth;
    private final int mHeight;

    public TargetSizeStrategy(float aspectRatio) {
        this(false, aspectRatio, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);
    }

    public TargetSizeStrategy(float aspectRatio, int maxSize) {
        this(false, aspectRatio, maxSize, UNSPECIFIED, UNSPECIFIED);
    }

    public TargetSizeStrategy(boolean useBackgroundSize, float aspectRatio, int maxSize, int width, int height) {
        mUseBackgroundSize = useBackgroundSize;
        mAspectRatio = aspectRatio;
        mMaxSize = maxSize;
        mWidth = width;
        mHeight = height;
    }

    public TargetSizeStrategy(Parcel in) {
        mUseBackgroundSize = in.readInt() == 1;
        mAspectRatio = in.readFloat();
        mMaxSize = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    private int getMaxSize() {
        // 0 means no cap and becomes Integer.MAX_VALUE.
        return mMaxSize == UNSPECIFIED ? Integer.MAX_VALUE : mMaxSize;
    }

    private boolean hasRatio() {
        return mAspectRatio != UNSPECIFIED;
    }

    private boolean hasSize() {
        // Both dimensions must be set; one alone is ignored.
        return !(mHeight == UNSPECIFIED || mWidth == UNSPECIFIED);
    }

    public Layout getLayout(Context context, Uri uri, int widthLimit) {
        if (hasSize()) {
            return new Layout(mWidth, mHeight, getMaxSize());
        }
        float ratio = 1;
        if (hasRatio()) {
            ratio = mAspectRatio;
        } else {
            try {
                Size size = BitmapUtils.getImageSize(context.getContentResolver(), uri);
                if (mUseBackgroundSize) {
                    return new Layout(size.getWidth(), size.getHeight(), getMaxSize());
                } else {
                    ratio = (float) size.getWidth() / (float) size.getHeight();

                    // Check layout constant upscale ratio
                    Size layoutSize = BitmapUtils.computeLayout(ratio, widthLimit, getMaxSize()).getSize();
                    // Keeps the image's own size when the computed layout is narrower than the
                    // image, or would scale it up by less than 1.5. Example: a 1000x500 image with
                    // layout width 1200 gives 1.2, so 1000x500 is kept. A layout width of 1600
                    // gives 1.6, so the computed layout is used.
                    if (layoutSize.getWidth() < size.getWidth() || (layoutSize.getWidth() / (float) size.getWidth()) < 1.5) {
                        return new Layout(size.getWidth(), size.getHeight(), getMaxSize());
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Cant decode Bitmap Size", e);
                // If the image size can't be read, falls back to a square ratio.
                ratio = 1;
            }
        }
        return BitmapUtils.computeLayout(ratio, widthLimit, getMaxSize());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeInt(mUseBackgroundSize ? 1 : 0);
        dest.writeFloat(mAspectRatio);
        dest.writeInt(mMaxSize);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static final Creator<TargetSizeStrategy> CREATOR = new Creator<TargetSizeStrategy>() {
        @Override
        public TargetSizeStrategy createFromParcel(Parcel in) {
            return new TargetSizeStrategy(in);
        }

        @Override
        public TargetSizeStrategy[] newArray(int size) {
            return new TargetSizeStrategy[size];
        }
    };
}
