/*
 * Holds a preview's image URL, video URL and optional pixel size, and passes them between Android
 * components as a Parcelable. The nested Size is not parcelable itself, so writeToParcel flattens
 * it into two ints and the parcel constructor rebuilds it. getAspect turns the size into a
 * width-to-height ratio.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Preview implements Parcelable {

    public Size size;

    public String url;
    public String urlVideo;

    public float getAspect() {
        return size != null ? size.getAspect() : 1f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing size is written as -1 for both sides. The write order width, height, url,
        // urlVideo must match the read order in the parcel constructor.
        dest.writeInt(size != null ? size.width : -1);
        dest.writeInt(size != null ? size.height : -1);
        dest.writeString(url);
        dest.writeString(urlVideo);
    }

    public Preview() {
    }

    public static final ClassLoaderCreator<Preview> CREATOR = new ClassLoaderCreator<Preview>() {

        @Override
        public Preview createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Preview createFromParcel(Parcel source, ClassLoader loader) {
            return new Preview(source, loader);
        }

        @Override
        public Preview[] newArray(int size) {
            return new Preview[size];
        }
    };

    public Preview(Parcel in, ClassLoader classLoader) {
        int width = in.readInt();
        int height = in.readInt();
        // A side of zero or less, including the -1 marker, restores as a null size, and getAspect
        // then falls back to 1.
        size = width > 0 && height > 0 ? new Size(width, height) : null;

        url = in.readString();
        urlVideo = in.readString();
    }

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public float getAspect() {
            // For 1080 by 1920 this gives 1080 / 1920 = 0.5625. An invalid size yields 1 instead
            // of dividing by zero.
            return isValid() && height != 0 ? width / (float) height : 1f;
        }

        public boolean isValid() {
            return width > 0 && height > 0;
        }
    }
}
