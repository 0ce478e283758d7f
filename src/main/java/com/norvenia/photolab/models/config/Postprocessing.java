package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Config of the postprocessing screen: the effect tabs offered after a result, for still results
 * (filters) and for animated ones (gif).
 */
public class Postprocessing {
    public PostprocessingTab[] processingFiltersTabs;
    public PostprocessingTab[] processingGifTabs;

    /**
     * What the postprocessing screen offers.
     */
    public enum Kind implements Parcelable {
        EFFECTS,
        GIF,
        CONSTRUCTOR_ALL,
        CONSTRUCTOR_EFFECTS,
        NEURO_PORTRAIT;

        public static final String EXTRA = "postprocessing_kind";

        /**
         * The lowercase name, e.g. "neuro_portrait".
         */
        public String getAnalyticName() {
            return name().toLowerCase(Locale.US);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel source) {
                return Kind.valueOf(source.readString());
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
