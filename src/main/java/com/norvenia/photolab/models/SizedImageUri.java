/*
 * Holds an image uri with an optional pixel size as an immutable value, with equality over both
 * fields. The parcel form writes the uri, then a 0 or 1 flag for whether a size is present. The
 * protected Parcel constructor reads these in the same order, and a subclass such as
 * RemoteImageUri extends both ends by appending its own fields after them.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.models.Size;

import java.util.Objects;

/**
 * An image uri with the pixel size of the image, when known.
 */
public class SizedImageUri implements Parcelable {

    /**
     * The class's companion, which Kotlin-style callers touch before using the class; it holds
     * nothing.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private final Uri uri;
    private final Size size;

    public SizedImageUri(Uri uri, Size size) {
        this.uri = uri;
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    public Size getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance never equals a
        // subclass instance that has the same uri and size.
        if (o == null || getClass() != o.getClass()) return false;
        SizedImageUri that = (SizedImageUri) o;
        return Objects.equals(uri, that.uri) && Objects.equals(size, that.size);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, size);
    }

    @Override
    public String toString() {
        return "SizedImageUri{uri=" + uri + ", size=" + size + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The uri, then the size as a flag followed by width and height.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        if (size == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(size.getWidth());
            dest.writeInt(size.getHeight());
        }
    }

    protected SizedImageUri(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        // The flag decides whether two more ints follow; for example 1, 640, 480 gives a 640 by
        // 480 size, while 0 gives null and no further reads. Width is read before height, matching
        // the write.
        size = in.readInt() == 0 ? null : new Size(in.readInt(), in.readInt());
    }

    public static final Creator<SizedImageUri> CREATOR = new Creator<SizedImageUri>() {
        @Override
        public SizedImageUri createFromParcel(Parcel source) {
            return new SizedImageUri(source);
        }

        @Override
        public SizedImageUri[] newArray(int size) {
            return new SizedImageUri[size];
        }
    };
}
