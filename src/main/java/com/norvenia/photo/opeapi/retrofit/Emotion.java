/*
 * Parcelable record of an emotion entry that is passed between Android components in a Bundle
 * under the key "Emotion". Its fields are public and callers fill them.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Emotion implements Parcelable {

    public static final String EXTRA = "Emotion";

    public String name;
    public String id;
    public String effectsId;
    public String norveniaFd;
    public String effectsIdFnf;
    public String tip;
    public int multiFaces;

    public ArrayList<String> alternativeIds;
    public ArrayList<String> alternativeNames;

    public Emotion() {
    }

    /**
     * Returns null when extras are null, lack the key or hold another type under it, so the cast
     * cannot fail.
     */
    public static Emotion getFrom(Bundle extras) {
        Parcelable parcelable;
        return extras != null && extras.containsKey(EXTRA) && (parcelable = extras.getParcelable(EXTRA)) instanceof Emotion ? (Emotion) parcelable : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in a fixed order that the parcel constructor reads back one for one.
        // A new field must be added to both in the same place, or every later value shifts.
        parcel.writeString(this.name);
        parcel.writeString(this.id);
        parcel.writeString(this.effectsId);
        parcel.writeString(this.norveniaFd);
        parcel.writeString(this.effectsIdFnf);
        parcel.writeString(this.tip);
        parcel.writeInt(this.multiFaces);
        // A null list is written so that createStringArrayList reads it back as null, not as an
        // empty list.
        parcel.writeStringList(this.alternativeIds);
        parcel.writeStringList(this.alternativeNames);
    }

    /**
     * Both creation paths end in the parcel constructor, which ignores the class loader because
     * only strings and ints are stored.
     */
    public static final ClassLoaderCreator<Emotion> CREATOR = new ClassLoaderCreator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel parcel, ClassLoader loader) {
            return new Emotion(parcel, loader);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }

        @Override
        public Emotion createFromParcel(Parcel parcel) {
            return createFromParcel(parcel, null);
        }
    };

    public Emotion(Parcel parcel, ClassLoader loader) {
        this.name = parcel.readString();
        this.id = parcel.readString();
        this.effectsId = parcel.readString();
        this.norveniaFd = parcel.readString();
        this.effectsIdFnf = parcel.readString();
        this.tip = parcel.readString();
        this.multiFaces = parcel.readInt();
        this.alternativeIds = parcel.createStringArrayList();
        this.alternativeNames = parcel.createStringArrayList();
    }

}
