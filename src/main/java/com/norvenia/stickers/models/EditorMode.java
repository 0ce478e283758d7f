/*
 * Holds the editor's current mode and a bit set of tool flags, and copies them by clone or through
 * a parcel. The mode travels as its enum name and is looked up again with valueOf, so renaming a
 * constant makes older parcels fail to read.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sticker editor is doing: its mode, and flags for the opacity and perspective tools
 * opened on top of it.
 */
public class EditorMode implements Parcelable, Cloneable {

    public enum Mode {
        NONE,
        TEXT
    }

    /**
     * Flags combine bitwise: a value of 3 has both FLAG_OPACITY and FLAG_PERSPECTIVE set, and each
     * isIn check tests a single bit.
     */
    public static final int FLAG_OPACITY = 1;
    public static final int FLAG_PERSPECTIVE = 1 << 1;

    private Mode mode = Mode.NONE;
    private int flags;

    public EditorMode() {
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Compares the whole bit set, so with flags 3 a call with FLAG_OPACITY alone returns false.
     */
    public boolean flagsEquals(int flags) {
        return this.flags == flags;
    }

    public boolean isInOpacityMode() {
        return (flags & FLAG_OPACITY) != 0;
    }

    public boolean isInPerspectiveMode() {
        return (flags & FLAG_PERSPECTIVE) != 0;
    }

    @Override
    public EditorMode clone() {
        EditorMode copy = new EditorMode();
        copy.mode = mode;
        copy.flags = flags;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mode.name());
        // The parameter named flags shadows the field, so the field is written as this.flags.
        dest.writeInt(this.flags);
    }

    public static final Creator<EditorMode> CREATOR = new Creator<EditorMode>() {
        @Override
        public EditorMode createFromParcel(Parcel source) {
            EditorMode mode = new EditorMode();
            mode.mode = Mode.valueOf(source.readString());
            mode.flags = source.readInt();
            return mode;
        }

        @Override
        public EditorMode[] newArray(int size) {
            return new EditorMode[size];
        }
    };
}
