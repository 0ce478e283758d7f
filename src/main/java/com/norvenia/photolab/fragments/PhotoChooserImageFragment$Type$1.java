package com.norvenia.photolab.fragments;

import android.os.Parcel;
import android.os.Parcelable;

class PhotoChooserImageFragment$Type$1 implements Parcelable.Creator {
    PhotoChooserImageFragment$Type$1() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Decodes by ordinal, so reordering Type constants changes how existing parcels decode. An
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        return PhotoChooserImageFragment.Type.values()[parcel.readInt()];
    }

    @Override
    public Object[] newArray(int i) {
        return new PhotoChooserImageFragment.Type[i];
    }
}
