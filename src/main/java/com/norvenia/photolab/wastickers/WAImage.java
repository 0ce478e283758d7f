/*
 * Describes one sticker image by up to three locations (an original source, a local cache and a
 * remote copy), plus its sticker id, face points, size, emojis and pro flag. It can be built from
 * a config sticker, a crop model or a processing result, and turned back into a crop model with a
 * full-frame crop. getUri picks the location used for display, while equals and hashCode rest only
 * on the three location strings. The image travels through a Parcel field by field in a fixed
 * order.
 */
package com.norvenia.photolab.wastickers;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photo.opeapi.retrofit.FacePoints;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

public class WAImage implements Parcelable {

    public int comboId;
    public String sourceUrl;
    public String cacheUrl;
    public String remoteUrl;
    public FacePoints facePoints;
    public Size size;
    public String[] emojis;
    public boolean pro;

    /**
     * Takes the id, remote url and emojis from the sticker; source and cache stay null, so getUri
     * falls back to the remote url.
     */
    public WAImage(WASticker source) {
        this.comboId = source.comboId;
        this.remoteUrl = source.url;
        this.emojis = source.emojis;
        source.isPro();
    }

    /**
     * Copies the crop model's uris, with an empty cache uri and a missing remote uri becoming
     * null; comboId, emojis and pro keep their defaults.
     */
    public WAImage(CropNRotateModel model) {
        this.sourceUrl = model.uriPair.source.getUri().toString();
        this.cacheUrl = !UtilsCommon.isEmptyUri(model.uriPair.cache) ? model.uriPair.cache.toString() : null;
        this.remoteUrl = model.uriPair.remote != null ? model.uriPair.remote.getUri().toString() : null;
    }

    /**
     * rsp.remoteUri and rsp.cacheUri must be non-null. The uploaded uri becomes both sourceUrl and
     * remoteUrl.
     */
    public WAImage(WASticker sticker, ProcessingResultEvent rsp) {
        this(sticker);
        final Uri remote = rsp.remoteUri;
        this.sourceUrl = remote.toString();
        this.cacheUrl = rsp.cacheUri.toString();
        this.remoteUrl = remote.toString();
        final Bundle extras = rsp.getExtras();
        this.facePoints = FacePoints.getFrom(extras);
        this.size = Size.Companion.getFrom(extras);
    }

    /**
     * The crop rect from 0,0 to 1,1 covers the whole image; sourceUrl is parsed unconditionally,
     * while an empty cache or remote url becomes null.
     */
    public CropNRotateModel toCropNRotateModel() {
        CropNRotateBase base = new CropNRotateBase();
        base.cropRect = new RectF(0, 0, 1f, 1f);
        ImageUriPair pair = new ImageUriPair(
                new SizedImageUri(Uri.parse(sourceUrl), null),
                Utils.parseUriOrNull(cacheUrl),
                !TextUtils.isEmpty(remoteUrl) ? new RemoteImageUri(Uri.parse(remoteUrl), null, null): null,
                null);
        return new CropNRotateModel(pair, base, false, false);
    }

    public Uri getUri() {
        // The order of preference is cacheUrl, then sourceUrl, then remoteUrl; for example, with
        // cache empty and both others set, the source is used.
        final String uri = TextUtils.isEmpty(cacheUrl) ? (!TextUtils.isEmpty(sourceUrl) ? sourceUrl : remoteUrl) : cacheUrl;
        return Utils.parseUriOrNull(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRemoteOnly() {
        // True only when neither source nor cache is set and the remote url parses to a uri that
        // UtilsCommon.isRemote accepts.
        return TextUtils.isEmpty(sourceUrl)
                && TextUtils.isEmpty(cacheUrl)
                && UtilsCommon.isRemote(Utils.parseUriOrNull(remoteUrl));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WAImage)) return false;

        WAImage waImage = (WAImage) o;

        if (sourceUrl != null ? !sourceUrl.equals(waImage.sourceUrl) : waImage.sourceUrl != null)
            return false;
        if (cacheUrl != null ? !cacheUrl.equals(waImage.cacheUrl) : waImage.cacheUrl != null)
            return false;
        return remoteUrl != null ? remoteUrl.equals(waImage.remoteUrl) : waImage.remoteUrl == null;

    }

    @Override
    public int hashCode() {
        int result = sourceUrl != null ? sourceUrl.hashCode() : 0;
        result = 31 * result + (cacheUrl != null ? cacheUrl.hashCode() : 0);
        result = 31 * result + (remoteUrl != null ? remoteUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WAImage{" +
                "source='" + sourceUrl + '\'' +
                ", cache='" + cacheUrl + '\'' +
                ", remote='" + remoteUrl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.comboId);
        dest.writeString(this.sourceUrl);
        dest.writeString(this.cacheUrl);
        dest.writeString(this.remoteUrl);
        dest.writeParcelable(this.facePoints, flags);
        dest.writeParcelable(this.size, flags);
        dest.writeStringArray(this.emojis);
        dest.writeInt(this.pro ? 1 : 0);
    }

    public WAImage(Parcel in, ClassLoader c) {
        this.comboId = in.readInt();
        this.sourceUrl = in.readString();
        this.cacheUrl = in.readString();
        this.remoteUrl = in.readString();
        this.facePoints = in.readParcelable(c);
        this.size = in.readParcelable(c);
        this.emojis = in.createStringArray();
        this.pro = in.readInt() == 1;
    }

    /**
     * Without a loader argument, WAImage's own class loader is used to read the nested
     * parcelables.
     */
    public static final ClassLoaderCreator<WAImage> CREATOR = new ClassLoaderCreator<WAImage>() {

        @Override
        public WAImage createFromParcel(Parcel source, ClassLoader loader) {
            return new WAImage(source, loader);
        }

        @Override
        public WAImage createFromParcel(Parcel source) {
            return new WAImage(source, WAImage.class.getClassLoader());
        }

        @Override
        public WAImage[] newArray(int size) {
            return new WAImage[size];
        }

    };
}
