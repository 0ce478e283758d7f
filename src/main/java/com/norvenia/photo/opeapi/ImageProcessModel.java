/*
 * Describes one image job: input and output URIs, an optional crop rectangle and rotation, a face
 * count, optional string parameters and an auto-crop flag. Instances travel between components as
 * Parcelables, and the parcel constructor must read fields in exactly the order writeToParcel
 * writes them. applyBestCrops fills in missing crops by loading each input image's size and asking
 * the template for its best crop. Because cropRect is final, it replaces array entries with new
 * instances rather than changing them.
 */
package com.norvenia.photo.opeapi;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Map;

public class ImageProcessModel implements Parcelable {

    public static final String TAG = UtilsCommon.getTag("ImageProcessModel");

    @NonNull
    public final SizedImageUri inputUri;
    @NonNull
    public final SizedImageUri outputUri;
    @Nullable
    public final RectF cropRect;
    /**
     * Nullable so "no rotation given" differs from 0; it is written through the nullable-int
     * helpers.
     */
    @Nullable
    public Integer rotation;
    public final int faceCount;
    /**
     * Null and empty are kept apart in the parcel: null is written as count -1, empty as 0.
     */
    @Nullable
    public HashMap<String, String> params;
    public final boolean autoCrop;

    public ImageProcessModel(@NonNull SizedImageUri inputUri, @NonNull SizedImageUri outputUri
            , @Nullable RectF cropRect, @Nullable Integer rotation
            , int faceCount, @Nullable HashMap<String, String> params, boolean autoCrop) {
        Uri output;
        // Rejects a non-empty output URI that URLUtil does not accept as a URL; an empty output
        // URI passes.
        if (outputUri != null && !UtilsCommon.isEmpty(output = outputUri.getUri())
                && !URLUtil.isValidUrl(output.toString())) {

            String outputStr = output.toString();
            // A 150-character URI appears in the message as its first 100 characters followed by
            // "...".
            if (outputStr.length() > 100) outputStr = outputStr.substring(0, 100) + "...";

            throw new IllegalArgumentException('\'' + outputStr + "' is not a valid uri");
        }

        this.inputUri = inputUri;
        this.outputUri = outputUri;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.faceCount = faceCount;
        this.params = params;
        this.autoCrop = autoCrop;
    }

    /**
     * Order is input, output, crop, face count, rotation, parameter count and pairs, then
     * auto-crop, mirroring writeToParcel.
     */
    public ImageProcessModel(Parcel in, ClassLoader loader) {
        inputUri = in.readParcelable(loader);
        outputUri = in.readParcelable(loader);
        cropRect = in.readParcelable(loader);
        faceCount = in.readInt();
        rotation = UtilsCommon.readNullableInt(in);
        int count = in.readInt();
        // A negative count is the marker for null parameters.
        if (count < 0) {
            params = null;
        } else {
            params = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                params.put(in.readString(), in.readString());
            }
        }
        autoCrop = UtilsCommon.readBoolean(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(inputUri, flags);
        dest.writeParcelable(outputUri, flags);
        dest.writeParcelable(cropRect, flags);
        dest.writeInt(faceCount);
        UtilsCommon.writeNullableInt(dest, rotation);
        if (params == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(params.size());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        UtilsCommon.writeBoolean(dest, autoCrop);
    }

    public static final Parcelable.ClassLoaderCreator<ImageProcessModel> CREATOR =
            new ClassLoaderCreator<ImageProcessModel>() {
                @Override
                public ImageProcessModel createFromParcel(Parcel in, ClassLoader loader) {
                    return new ImageProcessModel(in, loader);
                }

                @Override
                public ImageProcessModel createFromParcel(Parcel in) {
                    // Without a supplied loader, this class's own loader is used to read the
                    // nested Parcelables.
                    return createFromParcel(in, ImageProcessModel.class.getClassLoader());
                }

                @Override
                public ImageProcessModel[] newArray(int size) {
                    return new ImageProcessModel[size];
                }
            };


    /**
     * Blocks the calling thread while each image size loads. Entries that already have a crop, or
     * for which the template returns no crop, are left as they are.
     */
    public static void applyBestCrops(@NonNull Context context, @NonNull AnalyticsInfo analyticsInfo,
                                      @NonNull TemplateModel tm, @NonNull ImageProcessModel[] ipm) {
        RequestBuilder<Size> sizeReq = null;
        int maxSize = 0;
        for (int i = 0; i < ipm.length; i++) {
            if (ipm[i].cropRect != null) {
                continue;
            }
            try {
                // The size request and maximum size are built lazily, so nothing is loaded when
                // every entry already has a crop.
                if (sizeReq == null) {
                    sizeReq = GlideUtils.createSizeRequest(context);
                    maxSize = Utils.getMaxImageSize(context);
                }

                // Each load works on a clone, so the shared base request is not changed by one
                // image's URI. The size is requested with both bounds set to maxSize.
                RectF rect = tm.getBestCrop(i, sizeReq.clone()
                        .load(ipm[i].inputUri.getUri()).submit(maxSize, maxSize).get());

                if(rect == null) {
                    continue;
                }

                ImageProcessModel ip = ipm[i];
                // cropRect is final, so the entry is replaced by a copy that carries the new crop
                // and every other field unchanged.
                ipm[i] = new ImageProcessModel(ip.inputUri, ip.outputUri, rect, ip.rotation, ip.faceCount, ip.params, ip.autoCrop);
            } catch (Throwable e) {
                // A failure on one image is logged and reported, and the loop moves on to the next
                // image.
                String msg = AnalyticsEvent.ProcessingStage.Size + ", " + analyticsInfo;
                Log.e(TAG, msg, e);
                AnalyticsUtils.logException(context, msg, e);
                // Interruption restores the thread's interrupt flag and stops processing, leaving
                // the remaining entries untouched.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
