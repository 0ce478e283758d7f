/*
 * Lists the processing stages from PREPARING through DONE in order and sends one through a parcel
 * as its ordinal. The reader looks the ordinal up in values(), so reordering, inserting or
 * removing constants changes what a stored or in-flight ordinal decodes to.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum ProcessingProgressState implements Parcelable {
    PREPARING,
    UPLOADING,
    PROCESSING,
    DOWNLOADING,
    DONE;

    // Parcelable part

    public static final ClassLoaderCreator<ProcessingProgressState> CREATOR = new ClassLoaderCreator<ProcessingProgressState>() {
        @Override
        public ProcessingProgressState createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingProgressState createFromParcel(Parcel source, ClassLoader loader) {
            // An ordinal outside the current constant range throws an
            // ArrayIndexOutOfBoundsException.
            return ProcessingProgressState.values()[source.readInt()];
        }

        @Override
        public ProcessingProgressState[] newArray(int size) {
            return new ProcessingProgressState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
