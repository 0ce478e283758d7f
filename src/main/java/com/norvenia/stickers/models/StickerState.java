/*
 * Lists sticker states and parcels each one as its ordinal, restored by indexing values(). TAG and
 * EXTRA both hold "StickerState".
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum StickerState implements Parcelable {
    Visible, Focused, Transformed, Modified, NonFocusable;

    public static final String TAG = StickerState.class.getSimpleName();

    public static final String EXTRA = StickerState.class.getSimpleName();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<StickerState> CREATOR = new Parcelable.Creator<StickerState>() {
        @Override
        public StickerState createFromParcel(Parcel source) {
            // An int outside the five ordinals throws ArrayIndexOutOfBoundsException, and
            // reordering the constants changes how parcelled values read back.
            return StickerState.values()[source.readInt()];
        }

        @Override
        public StickerState[] newArray(int size) {
            return new StickerState[size];
        }
    };
}
