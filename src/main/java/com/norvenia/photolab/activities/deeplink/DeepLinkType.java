/*
 * Parcelable enum of deep-link targets. get maps a link keyword to a constant, and parcelling
 * writes only the ordinal, which CREATOR reads back as an index into values().
 */
package com.norvenia.photolab.activities.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum DeepLinkType implements Parcelable {
    Category,
    Template,
    Tab,
    Combo,
    User,
    Related,
    Comment,
    WebComboBuilder,
    NeuroPortraits;

    public static final String EXTRA = "link_type";

    @Nullable
    public static DeepLinkType get(@NonNull String link) {
        // Several keywords can map to one type: "combo" and "d" both give Combo. No keyword gives
        // WebComboBuilder, and an unknown keyword returns null. A null argument throws from the
        // switch.
        switch (link) {
            case "group":
                return Category;
            case "fx":
                return Template;
            case "tab":
                return Tab;
            case "combo":
            case "d":
                return Combo;
            case "user":
            case "u":
                return User;
            case "related":
            case "c":
                return Related;
            case "comment":
                return Comment;
            case "neuro_portraits":
                return NeuroPortraits;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is stored, so reordering or inserting constants changes how parcels
        // written earlier are read back.
        dest.writeInt(ordinal());
    }

    public static final ClassLoaderCreator<DeepLinkType> CREATOR = new ClassLoaderCreator<DeepLinkType>() {
        public DeepLinkType createFromParcel(Parcel in) {
            // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
            return DeepLinkType.values()[in.readInt()];
        }

        public DeepLinkType createFromParcel(Parcel in, ClassLoader loader) {
            return DeepLinkType.values()[in.readInt()];
        }

        public DeepLinkType[] newArray(int size) {
            return new DeepLinkType[size];
        }
    };

}
