/*
 * Parcelable record for one sticker in an exported pack: its file name, emoji keywords, source
 * image and byte size. writeToParcel and the Parcel constructor read and write in the same order
 * (image, file name, keyword list, size). If either order changes alone, unparcelled stickers get
 * shifted fields.
 */
package com.norvenia.photolab.wastickers.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.wastickers.WAImage;

import java.util.ArrayList;
import java.util.List;

class Sticker implements Parcelable {

    public final String fileName;
    public final List<String> keywords;
    public final WAImage image;

    /**
     * The constructors never set this from the image, so it stays 0 unless assigned later; pack
     * totals add it up.
     */
    public long sizeBytes;

    public Sticker(String fileName, ArrayList<String> emojis, WAImage image) {
        this.image = image;
        this.fileName = fileName;
        this.keywords = emojis;
    }

    /**
     * The one-argument path passes this class's own loader, so the nested image can still be read
     * when no loader is supplied.
     */
    public static final ClassLoaderCreator<Sticker> CREATOR = new ClassLoaderCreator<Sticker>() {
        public Sticker createFromParcel(final Parcel in) {
            return new Sticker(in, Sticker.class.getClassLoader());
        }

        @Override
        public Sticker createFromParcel(final Parcel source, final ClassLoader loader) {
            return new Sticker(source, loader);
        }

        public Sticker[] newArray(final int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeParcelable(this.image, flags);
        out.writeString(this.fileName);
        out.writeStringList(this.keywords);
        out.writeLong(this.sizeBytes);
    }

    public Sticker(final Parcel in, ClassLoader loader) {
        this.image = in.readParcelable(loader);
        this.fileName = in.readString();
        //noinspection ConstantConditions
        this.keywords = in.createStringArrayList();
        this.sizeBytes = in.readLong();
    }
}
