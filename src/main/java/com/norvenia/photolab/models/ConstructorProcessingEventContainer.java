/*
 * Holds how one constructor step ended: either a result event or an error event, never both, since
 * each constructor leaves the other field null. It sends that across a Parcel and rebuilds it in
 * the same field order.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.BaseErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;

/**
 * How one constructor step ended: its result, or the error that stopped it.
 */
public class ConstructorProcessingEventContainer implements Parcelable {

    public final ProcessingResultEvent resultEvent;
    public final BaseErrorEvent errorEvent;

    public ConstructorProcessingEventContainer(ProcessingResultEvent resultEvent) {
        this.resultEvent = resultEvent;
        this.errorEvent = null;
    }

    public ConstructorProcessingEventContainer(BaseErrorEvent errorEvent) {
        this.resultEvent = null;
        this.errorEvent = errorEvent;
    }

    @Override
    public String toString() {
        // Shows the result when there is one, else the error; String.valueOf prints "null" for a
        // null argument instead of throwing.
        return resultEvent != null ? String.valueOf(resultEvent) : String.valueOf(errorEvent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An error travels as its session id and the throwable, serialized.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(resultEvent, flags);
        // The 0/1 marker tells createFromParcel whether error fields follow, so the write order
        // here and the read order there must stay the same.
        if (errorEvent == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeDouble(errorEvent.sessionId);
            dest.writeSerializable(errorEvent.error);
        }
    }

    public static final Creator<ConstructorProcessingEventContainer> CREATOR = new Creator<ConstructorProcessingEventContainer>() {
        @Override
        public ConstructorProcessingEventContainer createFromParcel(Parcel source) {
            // The result is read first because it was written first; it may be null for an error
            // container.
            ProcessingResultEvent result = source.readParcelable(ProcessingResultEvent.class.getClassLoader());
            if (source.readInt() == 0) {
                return new ConstructorProcessingEventContainer(result);
            }
            // Only the session id and the throwable are read back, so the BaseErrorEvent is
            // rebuilt from just these two values.
            double sessionId = source.readDouble();
            Throwable error = (Throwable) source.readSerializable();
            return new ConstructorProcessingEventContainer(new BaseErrorEvent(sessionId, error));
        }

        @Override
        public ConstructorProcessingEventContainer[] newArray(int size) {
            return new ConstructorProcessingEventContainer[size];
        }
    };
}
