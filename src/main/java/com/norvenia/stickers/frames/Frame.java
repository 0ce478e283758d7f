/*
 * Holds a frame spec written as "type|value", compares by both fields, and carries it through a
 * Parcel.
 */
package com.norvenia.stickers.frames;

import android.os.Parcel;
import android.os.Parcelable;

public class Frame implements Parcelable {

    public int type;
    public String value;

    /**
     * Splits at the first '|': "2|#FF0000" gives type 2 and value "#FF0000". A null string, a
     * string with no '|', or a leading '|' leaves type 0 and value null; a non-numeric prefix
     * throws NumberFormatException.
     */
    public Frame (String type) {
        if (type != null && type.indexOf("|") > 0)
        {

            int index = type.indexOf("|");
            this.type = Integer.valueOf(type.substring(0, index));
            this.value = type.substring(index + 1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object frame) {
        if (this == frame) return true;

        if (!(frame instanceof Frame)) return false;

        Frame other = (Frame) frame;

        return (this.type == other.type) && ((this.value != null) ? this.value.equals(other.value) : (other.value == null));
    }

    @Override
    public int hashCode() {
        int hash = this.type * 31;
        return hash + (this.value == null ? 0 : this.value.hashCode());
    }

    @Override
    public String toString() {
        // A null value prints as empty, so parsing the result back gives the value "" rather than
        // null.
        return this.type + "|" + (this.value == null ? "" : this.value);
    }

    public static final Creator<Frame> CREATOR = new FrameCreator();

    public Frame(Parcel in) {
        // The read order must match the write order in writeToParcel.
        this.type = in.readInt();
        this.value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(value);
    }
}
