/*
 * Parcelable state for one processing session, passed between processing states. Inputs are fixed
 * at construction: the remote and cache models, templates, crop models and source size. Progress
 * fields such as retryCount, message, uploadedUri, resultEvent, stepIndex, processorSteps and
 * resultUri are changed as work goes on. The constructor derives face detection, size limits, step
 * count and upload settings from the template, the analytics type and device settings.
 * writeToParcel and the Parcel constructor must keep exactly the same field order.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.informe.barbify.R;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ProcessorStateData implements Parcelable {
    public final double sessionId;
    public final ImageProcessModel[] remoteUris;
    public final ImageProcessModel[] cacheModels;
    public final TemplateModel template;
    public final TemplateModel fallbackTemplate;
    public final AnalyticsInfo analyticsInfo;
    public final CropNRotateModel[] cropNRotateModels;
    public final int sourceWidth;
    public final int sourceHeight;
    public final ArrayList<CompositionStep> compositionSteps;
    public int retryCount = 0;

    public String message;
    public SizedImageUri uploadedUri;
    public ProcessingResultEvent resultEvent;

    // processing data

    public final boolean useCache;
    public final boolean faceDetection;
    public final int maxSize;
    public final int targetSize;
    /**
     * stepIndex points at the current template step and runs from 0 up to stepCount. stepCount is
     * the number of composition sub-templates, or 1 for a plain template.
     */
    public int stepIndex = 0;
    public final int stepCount;
    /**
     * Starts empty; callers add one ProcessorStep per executed step, and getCompositionSteps reads
     * them back.
     */
    public final ArrayList<ProcessorStep> processorSteps;
    public Uri resultUri;
    public final int uploadRetries;
    public final int uploadTimeout;
    public final long timestamp;

    public ProcessorStateData(@NonNull Context context, double sessionId, @NonNull ImageProcessModel[] remoteUris,
                              ImageProcessModel[] cacheModels, @NonNull TemplateModel template, TemplateModel fallbackTemplate,
                              AnalyticsInfo analyticsInfo, @NonNull CropNRotateModel[] cropNRotateModels,
                              ArrayList<CompositionStep> compositionSteps, int sourceWidth, int sourceHeight,
                              boolean useCache, boolean longUpload, long timestamp) {

        // At least one remote model is required; an empty array fails here before any field is
        // set.
        if (remoteUris.length < 1)
            throw new IllegalArgumentException("remoteUris are empty");

        this.sessionId = sessionId;
        this.remoteUris = remoteUris;
        this.cacheModels = cacheModels;
        this.template = template;
        this.fallbackTemplate = fallbackTemplate;
        this.analyticsInfo = analyticsInfo;
        this.cropNRotateModels = cropNRotateModels;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // A new list is made so that later changes to the caller's list do not alter this state.
        this.compositionSteps = compositionSteps != null ? new ArrayList<>(compositionSteps) : null;

        // images without rotation take it from an earlier model with the same input, else 0
        if (remoteUris.length > 1) {
            for (int i = 0; i < remoteUris.length; i++) {
                ImageProcessModel remoteUrl = remoteUris[i];
                if (remoteUrl.rotation == null) {
                    for (int j = 0; j < i; j++) {
                        ImageProcessModel remoteUrl2 = remoteUris[j];
                        if (remoteUrl.inputUri.equals(remoteUrl2.inputUri)) {
                            remoteUrl.rotation = remoteUrl2.rotation;
                            break;
                        }
                    }
                    if (remoteUrl.rotation == null) {
                        remoteUrl.rotation = 0;
                    }
                }
            }
        }

        this.useCache = useCache;

        boolean faceDetection = false;
        // A composition enables face detection if any of its sub-templates does. An empty
        // composition yields false.
        if (template instanceof CompositionModel) {
            for (TemplateModel templateModel : ((CompositionModel) template).templateModels) {
                faceDetection = templateModel.faceDetection;
                if (faceDetection) {
                    break;
                }
            }
        } else {
            faceDetection = template.faceDetection;
        }
        this.faceDetection = faceDetection;

        // Free users in a Teaser run are capped at the demo dimension; everyone else gets
        // Utils.getMaxImageSize.
        maxSize = analyticsInfo.processingType == AnalyticsEvent.ProcessingType.Teaser
                && Utils.isFreeVersion(context)
                ? context.getResources().getDimensionPixelSize(R.dimen.pro_demo_content_max_side_size)
                : Utils.getMaxImageSize(context);
        // 1080 only when HD is enabled and the device supports high resolution, otherwise 720.
        targetSize = Utils.isHdEnabled(context) && UtilsCommon.isHighResolutionSupported() ? 1080 : 720;

        this.stepCount = (template instanceof CompositionModel)
                ? ((CompositionModel) template).templateModels.size() : 1;
        this.processorSteps = new ArrayList<>(this.stepCount);

        // A long upload allows 5 retries with a timeout value of 5000; otherwise 2 retries and
        // 1000.
        this.uploadRetries = longUpload ? 5 : 2;
        this.uploadTimeout = longUpload ? 5000 : 1000;
        this.timestamp = timestamp;
    }

    /**
     * Built from processorSteps in execution order, not from the compositionSteps passed to the
     * constructor. The list is therefore empty until steps have run.
     */
    public final ArrayList<CompositionStep> getCompositionSteps() {
        ArrayList<CompositionStep> compositionSteps = new ArrayList<>(stepCount);
        for (ProcessorStep processorStep : processorSteps) {
            compositionSteps.add(processorStep.compositionStep);
        }
        return compositionSteps;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeDouble(sessionId);
        out.writeParcelableArray(remoteUris, flags);
        out.writeParcelableArray(cacheModels, flags);
        out.writeParcelable(template, flags);
        out.writeParcelable(fallbackTemplate, flags);
        out.writeParcelable(analyticsInfo, flags);
        out.writeParcelableArray(cropNRotateModels, flags);
        out.writeInt(sourceWidth);
        out.writeInt(sourceHeight);
        out.writeString(message);
        out.writeParcelable(uploadedUri, flags);
        out.writeParcelable(resultEvent, flags);
        out.writeInt(retryCount);

        UtilsCommon.writeBoolean(out, useCache);
        UtilsCommon.writeBoolean(out, faceDetection);
        out.writeInt(maxSize);
        out.writeInt(targetSize);
        out.writeInt(stepIndex);
        out.writeInt(stepCount);
        UtilsCommon.writeParcelableList(out, processorSteps, flags);
        out.writeParcelable(resultUri, flags);
        out.writeInt(uploadRetries);
        out.writeInt(uploadTimeout);
        out.writeLong(timestamp);
        UtilsCommon.writeParcelableList(out, compositionSteps, flags);
    }

    /**
     * Delegates to ProcessorStateDataCreator, which supports reading with a caller-supplied class
     * loader.
     */
    public static final ClassLoaderCreator<ProcessorStateData> CREATOR = new ProcessorStateDataCreator();

    /**
     * The loader is used to resolve the nested parcelable templates, models and steps. Reads
     * follow the writeToParcel sequence one for one.
     */
    public ProcessorStateData(Parcel in, ClassLoader loader) {
        sessionId = in.readDouble();
        remoteUris = Utils.readTypedArray(in, loader, ImageProcessModel[].class);
        cacheModels = Utils.readTypedArray(in, loader, ImageProcessModel[].class);
        template = in.readParcelable(loader);
        fallbackTemplate = in.readParcelable(loader);
        analyticsInfo = in.readParcelable(loader);
        cropNRotateModels = Utils.readTypedArray(in, loader, CropNRotateModel[].class);
        sourceWidth = in.readInt();
        sourceHeight = in.readInt();
        message = in.readString();
        uploadedUri = in.readParcelable(loader);
        resultEvent = in.readParcelable(loader);
        retryCount = in.readInt();

        useCache = UtilsCommon.readBoolean(in);
        faceDetection = UtilsCommon.readBoolean(in);
        maxSize = in.readInt();
        targetSize = in.readInt();
        stepIndex = in.readInt();
        stepCount = in.readInt();
        processorSteps = UtilsCommon.readParcelableList(in, loader);
        resultUri = in.readParcelable(loader);
        uploadRetries = in.readInt();
        uploadTimeout = in.readInt();
        timestamp = in.readLong();
        compositionSteps = UtilsCommon.readParcelableList(in, loader);
    }
}
