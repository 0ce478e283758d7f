package com.norvenia.photolab.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.informe.barbify.R;
import com.norvenia.photolab.models.ProcessingProgressState;

/**
 * Progress of a processing session: its state and, while steps run, the current step of total.
 * time is when the event was made. Parcelable, so screens keep the last progress in their saved
 * state.
 */
public class ProcessingProgressEvent extends BaseEvent implements Parcelable {

    /**
     * One description per state, in the order of ProcessingProgressState.
     */
    private static final int[] STATUS_TEXTS = {
            R.string.progress_description_0,
            R.string.progress_description_1,
            R.string.progress_description_2,
            R.string.progress_description_3,
            R.string.progress_description_4
    };

    public final ProcessingProgressState state;
    public final int current;
    public final int total;
    public final long time;

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state) {
        this(sessionId, state, 0, 0);
    }

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state, int current, int total) {
        super(sessionId);
        this.state = state;
        this.current = current;
        this.total = total;
        this.time = System.currentTimeMillis();
    }

    /**
     * The text shown for this state. A step count is added while more than one step runs.
     */
    public String getStatusText(Context context) {
        String text = context.getString(STATUS_TEXTS[state.ordinal()]);
        if (state == ProcessingProgressState.PROCESSING && total > 1 && current > 0) {
            text = text + " " + current + "/" + total;
        }
        return text;
    }

    protected ProcessingProgressEvent(Parcel in) {
        super(in.readDouble());
        state = ProcessingProgressState.values()[in.readInt()];
        current = in.readInt();
        total = in.readInt();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeInt(state.ordinal());
        dest.writeInt(current);
        dest.writeInt(total);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingProgressEvent> CREATOR = new Creator<ProcessingProgressEvent>() {
        @Override
        public ProcessingProgressEvent createFromParcel(Parcel in) {
            return new ProcessingProgressEvent(in);
        }

        @Override
        public ProcessingProgressEvent[] newArray(int size) {
            return new ProcessingProgressEvent[size];
        }
    };
}
