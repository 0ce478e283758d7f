/*
 * Holds one step of a processing run: its composition step, process and session identifiers, the
 * models it works on, its index and, once known, its result URI. It is Parcelable, so it can
 * travel in bundles or intents, and it carries timing fields measured in uptime milliseconds. A
 * processor loop calls throttle() before each call so that consecutive calls on the same step are
 * spaced at least 200 ms apart.
 */
package com.norvenia.photolab.services.processing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.utils.Utils;

public class ProcessorStep implements Parcelable {
    public final CompositionStep compositionStep;
    public final String processId;
    public final String sessionKey;
    public final ImageProcessModel[] models;
    public final int stepIndex;
    public Uri resultUri;
    /**
     * Generation time in milliseconds from SystemClock.uptimeMillis()
     */
    public final long createdAt;
    public long startTime;
    /**
     * last processor call in milliseconds from SystemClock.uptimeMillis()
     */
    public long lastThrottleTime;

    /**
     * startTime, lastThrottleTime and resultUri are not set here, so they start at 0, 0 and null
     * until the caller fills them.
     */
    public ProcessorStep(CompositionStep compositionStep, String processId, String sessionKey,
                         ImageProcessModel[] models, int stepIndex) {
        this.compositionStep = compositionStep;
        this.processId = processId;
        this.createdAt = SystemClock.uptimeMillis();
        this.sessionKey = sessionKey;
        this.models = models;
        this.stepIndex = stepIndex;
    }

    /**
     * Sleeps just long enough that calls are at least 200 ms apart, measured from the end of the
     * previous throttle(). For example, if the last call was 50 ms ago, dT is 50 and the thread
     * sleeps 150 ms. While lastThrottleTime is still 0, dT equals the current uptime, so normally
     * there is no wait. Throws InterruptedException if the sleep is interrupted.
     */
    public void throttle() throws InterruptedException {
        long dT = SystemClock.uptimeMillis() - lastThrottleTime;
        final long THROTTLE_LIMIT = 200;
        // A negative dT (lastThrottleTime set ahead of now through the public field) skips the
        // sleep rather than passing a wrong duration.
        if (dT >= 0 && dT < THROTTLE_LIMIT) {
            Thread.sleep(THROTTLE_LIMIT - dT);
        }
        // Stamped after any sleep, so the next interval counts from when this call actually
        // returned.
        lastThrottleTime = SystemClock.uptimeMillis();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly; adding
        // or reordering a field means changing both.
        dest.writeParcelable(compositionStep, flags);
        dest.writeString(processId);
        dest.writeString(sessionKey);
        dest.writeParcelableArray(models, flags);
        dest.writeParcelable(resultUri, flags);
        dest.writeLong(createdAt);
        dest.writeLong(startTime);
        dest.writeLong(lastThrottleTime);
        dest.writeInt(stepIndex);
    }

    /**
     * createFromParcel without a loader falls back to this class's own class loader, so nested
     * Parcelables resolve the same way in both paths.
     */
    @SuppressWarnings("deprecation")
    public static final ClassLoaderCreator<ProcessorStep> CREATOR = new ClassLoaderCreator<ProcessorStep>() {
        @Override
        public ProcessorStep createFromParcel(Parcel in) {
            return createFromParcel(in, ProcessorStep.class.getClassLoader());
        }

        @Override
        public ProcessorStep[] newArray(int size) {
            return new ProcessorStep[size];
        }

        @Override
        public ProcessorStep createFromParcel(Parcel in, ClassLoader loader) {
            return new ProcessorStep(in, loader);
        }
    };

    public ProcessorStep(Parcel parcel, ClassLoader loader) {
        compositionStep = parcel.readParcelable(loader);
        processId = parcel.readString();
        sessionKey = parcel.readString();
        // Read through Utils.readTypedArray with the array class, so the result is typed as
        // ImageProcessModel[] rather than a plain Parcelable array.
        models = Utils.readTypedArray(parcel, loader, ImageProcessModel[].class);
        resultUri = parcel.readParcelable(loader);
        createdAt = parcel.readLong();
        startTime = parcel.readLong();
        lastThrottleTime = parcel.readLong();
        stepIndex = parcel.readInt();
    }
}
