/*
 * Ad kinds passed between screens under EXTRA. Parceling writes the constant's name and reading
 * looks it up with valueOf, so a name that no longer exists throws IllegalArgumentException when
 * the parcel is read.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ad shown with a processing result: none, a full-screen interstitial, or a banner.
 */
public enum AdType implements Parcelable {
    NONE,
    INTERSTITIAL,
    BANNER;

    public static final String EXTRA = "ad_type";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<AdType> CREATOR = new Creator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel source) {
            return AdType.valueOf(source.readString());
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };
}
