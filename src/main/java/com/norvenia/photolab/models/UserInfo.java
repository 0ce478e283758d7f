/*
 * Names which profile list to open, as a Kind and a user id, and carries that choice between
 * screens as a Parcelable.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which list of a profile to show: the user's activity, followers or followings. userId -2 means
 * the user's own profile.
 */
public class UserInfo implements Parcelable {

    public enum Kind {
        ACTIVITY,
        FOLLOWERS,
        FOLLOWING
    }

    public final Kind kind;
    public final int userId;

    public UserInfo(Kind kind, int userId) {
        this.kind = kind;
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The kind goes by enum name and is read back with Kind.valueOf, after which the id
        // follows. The string-then-int order must match in both methods, and a null kind throws
        // here.
        dest.writeString(kind.name());
        dest.writeInt(userId);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(Kind.valueOf(source.readString()), source.readInt());
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
