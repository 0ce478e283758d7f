/*
 * Parcels a processing error event as its session id followed by the error in serialized form, and
 * rebuilds it through the Parcel constructor and CREATOR.
 */
package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Processing of a session failed. Parcelable, so a screen can keep a deferred error in its saved
 * state.
 */
public class ProcessingErrorEvent extends BaseErrorEvent implements Parcelable {

    public ProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }

    protected ProcessingErrorEvent(Parcel in) {
        // Reads back in the same order writeToParcel writes: the double first, then the
        // serializable error.
        super(in.readDouble(), (Throwable) in.readSerializable());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        // The Throwable goes through Java serialization, which Throwable supports.
        dest.writeSerializable(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingErrorEvent> CREATOR = new Creator<ProcessingErrorEvent>() {
        @Override
        public ProcessingErrorEvent createFromParcel(Parcel in) {
            return new ProcessingErrorEvent(in);
        }

        @Override
        public ProcessingErrorEvent[] newArray(int size) {
            return new ProcessingErrorEvent[size];
        }
    };
}
