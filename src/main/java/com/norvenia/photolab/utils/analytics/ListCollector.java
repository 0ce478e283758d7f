/*
 * Holds a fixed array of StringBuilders, one by default with room for 200 characters, and can be
 * written to a Parcel. flush hands all builders to a SendResolver and then empties them. The
 * parcel form writes the count, the first builder's capacity and then each builder's text, and the
 * Parcel constructor reads them back in that same order.
 */
package com.norvenia.photolab.utils.analytics;

import android.os.Parcel;
import android.os.Parcelable;

public class ListCollector implements Parcelable {

    public interface SendResolver {
        void send(StringBuilder[] builders);
    }

    public final StringBuilder[] builders;

    public ListCollector() {
        this.builders = new StringBuilder[]{new StringBuilder(200)};
    }

    public final void flush(SendResolver resolver) {
        // Whether anything is sent depends on the first builder alone; the other builders are sent
        // or held back along with it.
        if (builders[0].length() <= 0) {
            return;
        }

        resolver.send(builders);
        // Cleared only after send returns, so the resolver sees the content but must copy it to
        // keep it.
        for (final StringBuilder builder : builders) {
            builder.setLength(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(builders.length);
        // Only the first builder's capacity is stored, and on reading every builder is created
        // with that capacity.
        dest.writeInt(builders[0].capacity());
        for (final StringBuilder builder : builders) {
            dest.writeString(builder.toString());
        }
    }

    public ListCollector(Parcel in) {
        final int lists = in.readInt();
        final int capacity = in.readInt();
        final StringBuilder[] builders = new StringBuilder[lists];
        for (int i = 0; i < lists; i++) {
            builders[i] = new StringBuilder(capacity);
        }
        this.builders = builders;

        // Strings are read in the order writeToParcel wrote them.
        for (int i = 0; i < lists; i++) {
            this.builders[i].append(in.readString());
        }
    }

    public static final Parcelable.ClassLoaderCreator<ListCollector> CREATOR = new Parcelable.ClassLoaderCreator<ListCollector>() {
        @Override
        public ListCollector createFromParcel(Parcel in) {
            return new ListCollector(in);
        }

        @Override
        public ListCollector createFromParcel(Parcel in, ClassLoader loader) {
            return new ListCollector(in);
        }

        @Override
        public ListCollector[] newArray(int size) {
            return new ListCollector[size];
        }
    };
}
