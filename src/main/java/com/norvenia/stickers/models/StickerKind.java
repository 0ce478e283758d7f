/*
 * Lists the kinds of sticker. The enum is parcelled by writing its ordinal and read back by
 * indexing values().
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum StickerKind implements Parcelable {

    Text, Image, CropZone, CroppedImage, Watermark, MutableClipImage;

    public static final String EXTRA = StickerKind.class.getSimpleName();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<StickerKind> CREATOR = new Parcelable.Creator<StickerKind>() {
        @Override
        public StickerKind createFromParcel(Parcel source) {
            // Reordering the constants changes what stored ordinals mean, and an out-of-range int
            // throws.
            return StickerKind.values()[source.readInt()];
        }

        @Override
        public StickerKind[] newArray(int size) {
            return new StickerKind[size];
        }
    };
}
