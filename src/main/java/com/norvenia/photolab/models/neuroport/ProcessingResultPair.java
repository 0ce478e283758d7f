/*
 * Bundles up to three processing results of one neuro portrait layout into one Parcelable so they
 * travel together between components; each field is written and read as a nested Parcelable that
 * may be null.
 */
package com.norvenia.photolab.models.neuroport;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ProcessingResultEvent;

/**
 * The processed parts of a neuro portrait layout: the cropped original, the original made by the
 * layout's original combo, and the style result made by its result combo; each may be missing.
 */
public class ProcessingResultPair implements Parcelable {

    public final ProcessingResultEvent croppedOriginal;
    public final ProcessingResultEvent original;
    public final ProcessingResultEvent result;

    public ProcessingResultPair(ProcessingResultEvent croppedOriginal, ProcessingResultEvent original,
                                ProcessingResultEvent result) {
        this.croppedOriginal = croppedOriginal;
        this.original = original;
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order croppedOriginal, original, result must match the read order in the
        // Parcel constructor; reordering one side mixes the fields up.
        dest.writeParcelable(croppedOriginal, flags);
        dest.writeParcelable(original, flags);
        dest.writeParcelable(result, flags);
    }

    protected ProcessingResultPair(Parcel in) {
        // The event class's own loader is used for all three reads instead of a caller-supplied
        // one; a field written as null reads back as null.
        ClassLoader loader = ProcessingResultEvent.class.getClassLoader();
        croppedOriginal = in.readParcelable(loader);
        original = in.readParcelable(loader);
        result = in.readParcelable(loader);
    }

    public static final Creator<ProcessingResultPair> CREATOR = new Creator<ProcessingResultPair>() {
        @Override
        public ProcessingResultPair createFromParcel(Parcel source) {
            return new ProcessingResultPair(source);
        }

        @Override
        public ProcessingResultPair[] newArray(int size) {
            return new ProcessingResultPair[size];
        }
    };
}
