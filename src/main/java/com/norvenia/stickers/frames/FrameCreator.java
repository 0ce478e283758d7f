/*
 * Rebuilds a Frame through its Parcel constructor and allocates Frame arrays for the Parcelable
 * machinery.
 */
package com.norvenia.stickers.frames;

import android.os.Parcel;
import android.os.Parcelable;

class FrameCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return new Frame(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new Frame[size];
    }
}
