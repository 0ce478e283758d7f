/*
 * Carries one finished sticker's result and its position in the run as an event that can also be
 * written to and read back from a Parcel. The constructor puts the two counters in order.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances through that constructor. Equality and hashing look only at the sticker, so two events
 * for the same sticker compare equal whatever their progress.
 */
package com.norvenia.photolab.wastickers;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.wastickers.config.WASticker;

public class SNDProcessingProgressEvent extends BaseEvent implements Parcelable {

    /**
     * Wall-clock milliseconds taken when the event is first built; the Parcel constructor restores
     * the written value rather than taking a new time.
     */
    public final long createdAt;

    public final WASticker sticker;
    public final ProcessingResultEvent result;
    public final int progress;
    public final int total;

    public SNDProcessingProgressEvent(double sessionId, WASticker sticker, ProcessingResultEvent result, int progress, int total) {
        super(sessionId);
        this.createdAt = System.currentTimeMillis();
        this.sticker = sticker;
        this.result = result;
        // Swapped arguments are put back in order so progress never exceeds total; for example (7,
        // 5) is stored as progress 5, total 7.
        if (progress > total) {
            this.progress = total;
            this.total = progress;
        } else {
            this.progress = progress;
            this.total = total;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SNDProcessingProgressEvent)) return false;
        SNDProcessingProgressEvent that = (SNDProcessingProgressEvent) o;
        return sticker.equals(that.sticker);
    }

    @Override
    public final int hashCode() {
        return sticker.hashCode();
    }

    /**
     * Reads in exactly the order writeToParcel writes: session id, sticker, result, progress,
     * total, creation time; changing one side alone breaks the round trip. The swap check is not
     * repeated, since written values were already ordered.
     */
    public SNDProcessingProgressEvent(Parcel in, ClassLoader loader) {
        super(in.readDouble());
        this.sticker = in.readParcelable(loader);
        this.result = in.readParcelable(loader);
        this.progress = in.readInt();
        this.total = in.readInt();
        this.createdAt = in.readLong();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeParcelable(this.sticker, flags);
        dest.writeParcelable(this.result, flags);
        dest.writeInt(this.progress);
        dest.writeInt(this.total);
        dest.writeLong(this.createdAt);
    }

    public static final ClassLoaderCreator<SNDProcessingProgressEvent> CREATOR = new ClassLoaderCreator<SNDProcessingProgressEvent>() {
        @Override
        public SNDProcessingProgressEvent createFromParcel(Parcel in, ClassLoader loader) {
            return new SNDProcessingProgressEvent(in, loader);
        }

        @Override
        public SNDProcessingProgressEvent createFromParcel(Parcel in) {
            // No class loader is given here, so this class's own loader is passed on to readParcelable.
            return new SNDProcessingProgressEvent(in, SNDProcessingProgressEvent.class.getClassLoader());
        }

        @Override
        public SNDProcessingProgressEvent[] newArray(int size) {
            return new SNDProcessingProgressEvent[size];
        }
    };
}
