package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * One input image in its three places: the source the user picked, the local downsampled cache
 * copy and the uploaded remote copy; plus the celebrity name when the image came from a celebrity
 * search.
 */
public class ImageUriPair implements Parcelable {

    public static final String TAG = UtilsCommon.getTag("ImageUriPair");
    public static final String EXTRA = ImageUriPair.class.getSimpleName();

    public final SizedImageUri source;
    public Uri cache;
    public RemoteImageUri remote;
    public final String mCelebrity;

    public ImageUriPair(SizedImageUri source, Uri cache, RemoteImageUri remote,
                        String celebrity) {
        this.source = source;
        this.cache = cache;
        this.remote = remote;
        this.mCelebrity = celebrity;
    }

    /**
     * Sizes unknown; a remote uri becomes a RemoteImageUri without size or upload time.
     */
    public ImageUriPair(Uri source, Uri cache, Uri remote, String celebrity) {
        this(new SizedImageUri(source, null), cache, remote == null ? null : new RemoteImageUri(remote, null, null),
                celebrity);
    }

    public Uri getRemoteUri() {
        return remote == null ? null : remote.getUri();
    }

    /**
     * Identifies the picked image in analytics without revealing its path: the md5 of the
     * source uri.
     */
    public String getLocalIdentifier(Context context) {
        return Utils.getMd5OfUri(source.getUri());
    }

    @Override
    public String toString() {
        return "ImageUriPair{source=" + source + ", cache=" + cache + ", remote=" + remote
                + ", celebrity=" + mCelebrity + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(cache, flags);
        dest.writeParcelable(remote, flags);
        dest.writeString(mCelebrity);
    }

    protected ImageUriPair(Parcel in) {
        SizedImageUri readSource = in.readParcelable(SizedImageUri.class.getClassLoader());
        source = readSource != null ? readSource : new SizedImageUri(null, null);
        cache = in.readParcelable(Uri.class.getClassLoader());
        remote = in.readParcelable(RemoteImageUri.class.getClassLoader());
        mCelebrity = in.readString();
    }

    public static final Creator<ImageUriPair> CREATOR = new Creator<ImageUriPair>() {
        @Override
        public ImageUriPair createFromParcel(Parcel source) {
            return new ImageUriPair(source);
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    };
}
