package com.norvenia.photolab.fragments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds events through the Parcel constructor, which reads in writeToParcel order. newArray
 * returns an array of nulls.
 */
class PhotoMultiListFragment$PendingPhotoSelectedEvent$1 implements Parcelable.Creator<PhotoMultiListFragment.PendingPhotoSelectedEvent> {
    @Override
    public PhotoMultiListFragment.PendingPhotoSelectedEvent createFromParcel(Parcel source) {
        return new PhotoMultiListFragment.PendingPhotoSelectedEvent(source);
    }

    @Override
    public PhotoMultiListFragment.PendingPhotoSelectedEvent[] newArray(int size) {
        return new PhotoMultiListFragment.PendingPhotoSelectedEvent[size];
    }
}
