/*
 * Wraps a composition step for the constructor with an id that stays fixed and an active flag that
 * can change. It is parcelled as the parent's fields, then the id, then the flag, and read back in
 * that order.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A step of the constructor: an effect with its inputs, an id that stays the same while steps
 * are moved, and whether it is shown (active) or hidden.
 */
public class ConstructorStep extends CompositionStep {

    public final int uniqueId;
    private boolean active = true;

    public ConstructorStep(CompositionStep step, int uniqueId) {
        // Builds this step from the given step and that step's contents.
        super(step, step.contents);
        this.uniqueId = uniqueId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first; the parcel constructor must read them in the same order
        // before reading the id and flag.
        super.writeToParcel(dest, flags);
        dest.writeInt(uniqueId);
        UtilsCommon.writeBoolean(dest, active);
    }

    protected ConstructorStep(Parcel source, ClassLoader loader) {
        super(source, loader);
        uniqueId = source.readInt();
        active = UtilsCommon.readBoolean(source);
    }

    /**
     * As a ClassLoaderCreator it can take the caller's class loader and pass it to the parent for
     * reading nested values.
     */
    public static final Parcelable.ClassLoaderCreator<ConstructorStep> CREATOR = new Parcelable.ClassLoaderCreator<ConstructorStep>() {
        @Override
        public ConstructorStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorStep createFromParcel(Parcel source, ClassLoader loader) {
            // With no loader given, this class's own loader is used.
            return new ConstructorStep(source, loader != null ? loader : ConstructorStep.class.getClassLoader());
        }

        @Override
        public ConstructorStep[] newArray(int size) {
            return new ConstructorStep[size];
        }
    };
}
