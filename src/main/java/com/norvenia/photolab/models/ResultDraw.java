/*
 * Bundles what is needed to show a processing outcome: the optional template, the result event,
 * the original crop/rotate model and an optional collage bundle. It builds Glide bitmap requests
 * for the original photo and for the result image. The four fields are written in the same order
 * that the Parcel constructor reads them back.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.glide.MatrixTransformation;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * thread unsafe; immutable
 */
public class ResultDraw implements Parcelable {
    public static final String TAG = UtilsCommon.getTag("ResultDraw");

    public static final String EXTRA = ResultDraw.class.getSimpleName();

    public final TemplateModel templateModel;
    public final ProcessingResultEvent result;
    public final CropNRotateModel original;
    public final Bundle collageBundle;

    public ResultDraw(
            @Nullable TemplateModel templateModel, @NonNull ProcessingResultEvent result,
            @NonNull CropNRotateModel original, @Nullable Bundle collageBundle) {
        this.templateModel = templateModel;
        this.result = result;
        this.original = original;
        this.collageBundle = collageBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public RequestBuilder<Bitmap> getOriginalRequestBuilder(@NonNull Context context, @NonNull MatrixTransformation transformation) {
        // Uses the cached copy when one exists and otherwise falls back to the source URI.
        Uri uri = UtilsCommon.isEmpty(original.uriPair.cache) ? original.uriPair.source.getUri() : original.uriPair.cache;
        RequestBuilder<Bitmap> builder = Glide.get(context).getRequestManagerRetriever()
                .get(context)
                .asBitmap()
                .load(uri);
        // The caller's matrix transformation is applied after GlideUtils.applyDefaultOptions has configured the
        // builder.
        return GlideUtils.applyDefaultOptions(context, builder)
                .transform(transformation);
    }

    @NonNull
    public RequestBuilder<Bitmap> getResultRequestBuilder(@NonNull Context context) {
        // The result is requested with both width and height bounded by the loader's image size.
        // Disk caching follows SimpleAsyncImageLoader's strategy, and the memory cache stays
        // enabled.
        int maxDimension = SimpleAsyncImageLoader.getImageSize(context);
        return com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(Glide.get(context).getRequestManagerRetriever().get(context), result.uri)
                .format(UtilsCommon.getDecodeFormat(context))
                .diskCacheStrategy(SimpleAsyncImageLoader.diskCacheStrategy)
                .skipMemoryCache(false)
                .override(maxDimension)
                .transform(new com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale())
                .signature(new ObjectKey(result.signature));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.templateModel, flags);
        dest.writeParcelable(this.result, flags);
        dest.writeParcelable(this.original, flags);
        // The bundle goes last and is read back with the given class loader, matching the order of
        // the Parcel constructor.
        dest.writeBundle(this.collageBundle);
    }

    public ResultDraw(Parcel in, ClassLoader loader) {
        this.templateModel = in.readParcelable(loader);
        this.result = in.readParcelable(loader);
        this.original = in.readParcelable(loader);
        this.collageBundle = in.readBundle(loader);
    }

    public static final ClassLoaderCreator<ResultDraw> CREATOR = new ClassLoaderCreator<ResultDraw>() {
        @Override
        public ResultDraw createFromParcel(Parcel source, ClassLoader loader) {
            return new ResultDraw(source, loader);
        }

        @Override
        public ResultDraw createFromParcel(Parcel source) {
            // Delegates with a null class loader, so the nested readParcelable and readBundle
            // calls receive null as their loader.
            return createFromParcel(source, null);
        }

        @Override
        public ResultDraw[] newArray(int size) {
            return new ResultDraw[size];
        }
    };
}
