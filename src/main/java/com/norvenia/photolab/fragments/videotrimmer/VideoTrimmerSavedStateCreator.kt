/*
 * Parcelable creator for VideoTrimmerView.SavedState. It rebuilds a state through its Parcel
 * constructor and allocates null-filled arrays of the requested size for the framework.
 */
package com.norvenia.photolab.fragments.videotrimmer

import android.os.Parcel
import android.os.Parcelable

class VideoTrimmerSavedStateCreator : Parcelable.Creator<VideoTrimmerView.SavedState> {
    override fun createFromParcel(source: Parcel): VideoTrimmerView.SavedState {
        return VideoTrimmerView.SavedState(source)
    }

    override fun newArray(size: Int): Array<VideoTrimmerView.SavedState?> {
        return arrayOfNulls<VideoTrimmerView.SavedState>(size)
    }
}
