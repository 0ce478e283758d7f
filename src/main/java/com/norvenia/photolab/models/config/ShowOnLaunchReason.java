/*
 * Travels through a Parcel by constant name: writeToParcel writes name() and CREATOR turns it back
 * with valueOf, so the reason text is never parceled.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why the go-pro banner is shown on launch (or NO); reason is the analytics value.
 */
public enum ShowOnLaunchReason implements Parcelable {
    NO("no"),
    FIRST_LAUNCH("first_launch"),
    CAMPAIGN("campaign"),
    REPEAT("repeat"),
    EASTER_EGG("easter_egg");

    public final String reason;

    ShowOnLaunchReason(String reason) {
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the constant name, not reason, because createFromParcel looks the constant up by
        // that name.
        dest.writeString(name());
    }

    public static final Creator<ShowOnLaunchReason> CREATOR = new Creator<ShowOnLaunchReason>() {
        @Override
        public ShowOnLaunchReason createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a string that names no constant, and
            // NullPointerException when the string read is null.
            return ShowOnLaunchReason.valueOf(source.readString());
        }

        @Override
        public ShowOnLaunchReason[] newArray(int size) {
            return new ShowOnLaunchReason[size];
        }
    };
}
