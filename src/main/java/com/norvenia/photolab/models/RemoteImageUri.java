package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;

import com.norvenia.stickers.models.Size;

import java.util.Objects;

/**
 * An uploaded copy of an image on the server: its uri, the uploaded pixel size and when the upload
 * was made or expires (epoch milliseconds, UTC), when known.
 */
public class RemoteImageUri extends SizedImageUri {

    /**
     * The class's companion, which Kotlin-style callers touch before using the class; it holds
     * nothing.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private final Long uploadTimeUtc;

    public RemoteImageUri(Uri uri, Size size, Long uploadTimeUtc) {
        super(uri, size);
        this.uploadTimeUtc = uploadTimeUtc;
    }

    public RemoteImageUri(SizedImageUri sized) {
        this(sized.getUri(), sized.getSize(), null);
    }

    public Long getUploadTimeUtc() {
        return uploadTimeUtc;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(uploadTimeUtc, ((RemoteImageUri) o).uploadTimeUtc);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(uploadTimeUtc);
    }

    @Override
    public String toString() {
        return "RemoteImageUri{uri=" + getUri() + ", size=" + getSize() + ", uploadTimeUtc=" + uploadTimeUtc + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(uploadTimeUtc);
    }

    protected RemoteImageUri(Parcel in) {
        super(in);
        uploadTimeUtc = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<RemoteImageUri> CREATOR = new Creator<RemoteImageUri>() {
        @Override
        public RemoteImageUri createFromParcel(Parcel source) {
            return new RemoteImageUri(source);
        }

        @Override
        public RemoteImageUri[] newArray(int size) {
            return new RemoteImageUri[size];
        }
    };
}
