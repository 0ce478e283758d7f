/*
 * Keeps the editable state of a multi-step photo construction: an ordered list of ConstructorStep
 * templates, a parallel list of per-step result or error entries, and the cropped original photo
 * that the chain starts from. resultEvents is indexed like steps. Each edit that changes a step
 * (add, edit, move, delete, visibility, new photos) truncates entries from the affected index
 * onward through clearResultsFrom, so those steps must be processed again. getNextProcessingIndex,
 * getLastActiveIndex and getError read both lists to pick the next step to run and the final
 * result, treating NoFace, MouthClosed and AnotherPhoto as skippable errors. The model can be
 * rebuilt from a finished ProcessingResultEvent, copied, or sent through a Parcel.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.AnotherPhoto;
import com.norvenia.photo.opeapi.exceptions.MouthClosed;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.events.BaseErrorEvent;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import unnamed.JsonUtils;

/**
 * A constructor template whose identity fields live in TemplateModel and whose step, result and
 * original-photo state is kept here.
 */
public class ConstructorModel extends TemplateModel {
    public static final String EXTRA_CROPPED_ORIGINAL = "cropped_original";
    /**
     * Marker used by currentlyProcessingIndex and by index lookups that found nothing.
     */
    public static final int NO_INDEX = -1;
    /**
     * The cropped original is saved under this prefix plus variantIndex plus .jpg, so variant 2
     * writes pp_constructor_cropped_source_2.jpg and each variant keeps its own file.
     */
    private static final String CROPPED_SOURCE_FILE_PREFIX = "pp_constructor_cropped_source_";
    private static final String LEGACY_ID = "constructor_legacy_id";
    /**
     * Parcel factory. When no class loader is given it uses this class's loader, which the private
     * Parcel constructor passes on to read the nested lists and parcelables.
     */
    public static final Parcelable.ClassLoaderCreator<ConstructorModel> CREATOR = new Parcelable.ClassLoaderCreator<ConstructorModel>() {

        @Override
        public ConstructorModel[] newArray(int size) {
            return new ConstructorModel[size];
        }

        @Override
        public ConstructorModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorModel createFromParcel(Parcel source, ClassLoader loader) {
            // The flags argument is unused by the delegated constructor.
            return new ConstructorModel(source, loader != null ? loader : ConstructorModel.class.getClassLoader(), 0);
        }
    };
    /**
     * Separates parallel variants of the same construction; it is part of both the result file
     * prefix and the cropped source file name.
     */
    private final int variantIndex;
    /**
     * Processing order of the templates. Hidden steps stay in the list with isActive false and are
     * skipped by the active-index lookups.
     */
    private final ArrayList<ConstructorStep> steps;
    /**
     * One entry per processed step, holding a result or an error, filled from index 0 upward; it
     * can be shorter than steps while processing is pending.
     */
    private final ArrayList<ConstructorProcessingEventContainer> resultEvents;
    private ArrayList<Bundle> textModels;
    private CropNRotateModel[] originalModels;
    /**
     * Text key built in setCropNRotateModel from the original's source URI and crop settings.
     */
    private String croppedTrackingResult;
    private Uri croppedOriginal;
    private int originalFaceFound;
    /**
     * Counter bumped when a step is added or edited and by setCurrentlyProcessing; it gives new
     * steps their ids and changes getResultFilePrefix for each run.
     */
    private int incrementalStepId;
    /**
     * Index of the step being processed, or NO_INDEX when idle.
     */
    private int currentlyProcessingIndex;
    private boolean mWatermarkRemoved;
    private Uri mDownloadedUri;
    private Bundle mCreatedCompositionCollageBundle;
    private CompositionModel mCreatedComposition;
    /**
     * Step index recorded for analytics; only stored and returned here.
     */
    private int analyticsActiveIndex;

    public ConstructorModel(Parcel source, ClassLoader loader, int flags) {
        this(source, loader);
    }

    public ConstructorModel(int variantIndex) {
        this(variantIndex, null);
    }

    /**
     * Builds a blank constructor with a fixed id, English title JSON and LEGACY_ID; iws is the
     * only template argument taken from the caller.
     */
    public ConstructorModel(int variantIndex, String[] iws) {
        super(900000002L, "{\"en\": \"Constructor\"}", false, 1,
                StubModel.DEFAULT_ASP, false, false, "",
                LEGACY_ID, 0, 0, false, null,
                null, 1, iws, null, 1.0F,
                null, 1.0F, null, null, 1.0F,
                null, false, TemplateFlags.EMPTY_FLAGS, null);
        // Starts idle, with no steps, no entries and no text models.
        currentlyProcessingIndex = NO_INDEX;
        this.variantIndex = variantIndex;
        steps = new ArrayList<>();
        textModels = null;
        resultEvents = new ArrayList<>();
        incrementalStepId = 0;
    }

    /**
     * Copies a model into another variant: template fields, steps and text models are kept, while
     * entries, the original photo and processing state start empty.
     */
    public ConstructorModel(ConstructorModel model, int variantIndex) {
        super(model.id, model.title, model.faceDetection, model.maxPhotos, model.aspects, model.animated, false, model.preview, model.legacyId, model.apiType, model.resultType,
                model.isNew, model.tutorial, model.faceFilter, model.version, model.iws, model.originalUrl, model.originalAspect, model.resultUrl,
                model.resultAspect, model.resultPreviewVideoUrl, model.thumbnailUrl, model.thumbnailAspect, model.processingUrl, model.isWebTabDefault, model.flags, model.extraParams);
        this.variantIndex = variantIndex;
        incrementalStepId = 0;
        currentlyProcessingIndex = NO_INDEX;
        // The list is new but holds the same ConstructorStep objects, so changing a step's
        // contents in place (as editStepPhotos does) is seen by both models.
        steps = new ArrayList<>(model.steps);
        textModels = UtilsCommon.isEmpty(model.textModels) ? null : new ArrayList<>(model.textModels);
        resultEvents = new ArrayList<>(); // in new state don't copy events
        //recalc ids after steps copy
        for (ConstructorStep step : steps) {
            // Starts the counter past the largest copied uniqueId so new steps never reuse one;
            // uniqueIds 1, 4 and 2 give incrementalStepId 5.
            incrementalStepId = Math.max(incrementalStepId, step.uniqueId + 1);
        }
    }

    /**
     * Full copy that also carries over processing index, entries, original photo and share data;
     * the lists are new but their elements are shared.
     */
    public ConstructorModel(ConstructorModel model) {
        super(model.id, model.title, model.faceDetection, model.maxPhotos, model.aspects, model.animated, false, model.preview, model.legacyId, model.apiType, model.resultType,
                model.isNew, model.tutorial, model.faceFilter, model.version, model.iws, model.originalUrl, model.originalAspect, model.resultUrl,
                model.resultAspect, model.resultPreviewVideoUrl, model.thumbnailUrl, model.thumbnailAspect, model.processingUrl, model.isWebTabDefault, model.flags, model.extraParams);

        currentlyProcessingIndex = NO_INDEX;
        variantIndex = model.variantIndex;
        incrementalStepId = model.incrementalStepId;
        currentlyProcessingIndex = model.currentlyProcessingIndex;
        steps = new ArrayList<>(model.steps);
        textModels = UtilsCommon.isEmpty(model.textModels) ? null : new ArrayList<>(model.textModels);
        resultEvents = new ArrayList<>(model.resultEvents);
        originalModels = model.originalModels != null
                ? SupportArrays.copyOfArray(model.originalModels, model.originalModels.length, CropNRotateModel[].class)
                : null;
        croppedOriginal = model.croppedOriginal;
        croppedTrackingResult = model.croppedTrackingResult;
        originalFaceFound = model.originalFaceFound;
        analyticsActiveIndex = model.analyticsActiveIndex;
        mWatermarkRemoved = model.mWatermarkRemoved;
        mDownloadedUri = model.mDownloadedUri;
        mCreatedComposition = model.mCreatedComposition;
        mCreatedCompositionCollageBundle = model.mCreatedCompositionCollageBundle;
    }

    /**
     * Rebuilds editable state from a finished composition: the first non-result photo becomes the
     * locked original, each composition step becomes a ConstructorStep, and each step gets its own
     * result entry. It blocks on image loading in createCropped and checks thread.isCancelled
     * before each step, throwing InterruptedException once cancelled.
     */
    public ConstructorModel(Context context, TemplateModel model, ProcessingResultEvent event,
            Bundle createdCompositionCollageBundle, CoroutineOrThread thread)
            throws IOException, ExecutionException, InterruptedException, OpeApiException {
        // this(0) gives variant 0, empty lists and NO_INDEX before the steps are filled in.
        this(0);
        int eventFaceFound = event.originalFaceFound;
        ArrayList<CompositionStep> eventSteps = event.compositionSteps;
        ArrayList<CompositionStep> copiedSteps = new ArrayList<>(eventSteps.size());

        // Collects every input photo across all steps; only the first one is used, so the event
        // must contain at least one non-result content or get(0) throws.
        ArrayList<CropNRotateModel> sourceContents = new ArrayList<>();
        for (CompositionStep eventStep : eventSteps) {
            for (CropNRotateModel content : eventStep.contents) {
                if (!content.isResult()) {
                    sourceContents.add(content);
                }
            }
        }

        // The copy is neither result nor fixed and is locked, marking it as the user's own photo.
        CropNRotateModel originalModel = new CropNRotateModel(sourceContents.get(0), false, false);
        originalModel.setLocked(true);
        sourceContents.set(0, originalModel);
        // Cropped without face detection, so cropped.second is null; the face flag comes from the
        // event instead.
        Pair<Uri, Boolean> cropped = createCropped(context, originalModel, getCroppedSourceFilename(), false);
        setCropNRotateModel(new CropNRotateModel[]{originalModel}, cropped.first, eventFaceFound);

        for (int index = 0; index < eventSteps.size(); index++) {
            if (thread.isCancelled()) {
                throw new InterruptedException("Not Active");
            }
            CompositionStep eventStep = eventSteps.get(index);
            ArrayList<CropNRotateModel> contents = new ArrayList<>(eventStep.contents.size());
            for (CropNRotateModel content : eventStep.contents) {
                // Result contents stay results, and the fixed flag is kept only on results, so a
                // fixed input photo loses it.
                CropNRotateModel contentCopy = new CropNRotateModel(content, content.isResult(),
                        content.isFixed() && content.isResult());
                // In the first step the content matching the original's source URI is locked, like
                // the original model itself.
                if (index == 0 && contentCopy.uriPair.source.getUri().equals(originalModel.uriPair.source.getUri())) {
                    contentCopy.setLocked(true);
                }
                contents.add(contentCopy);
            }
            CompositionStep stepCopy = new CompositionStep(eventStep, contents);
            stepCopy.outOptions.putAll(eventStep.outOptions);
            copiedSteps.add(stepCopy);

            // Pre-increment gives ids 1, 2, 3 to steps 0, 1, 2, since the counter starts at 0
            // here.
            ConstructorStep newStep = new ConstructorStep(stepCopy, ++incrementalStepId);
            ResultWebProcessingFragment.putWebData(newStep.outOptions, ResultWebProcessingFragment.getWebData(stepCopy.outOptions));
            steps.add(newStep);

            // The last step keeps the incoming event as its result.
            ProcessingResultEvent stepEvent = event;
            if (index != eventSteps.size() - 1) {
                // intermediate step: rebuild its result from the next step's remote result
                CropNRotateModel resultContent = eventSteps.get(index + 1).getResultContent();
                SizedImageUri remote;
                if (resultContent == null || (remote = resultContent.uriPair.remote) == null
                        || UtilsCommon.isUriEmpty(remote.getUri())) {
                    throw new IllegalArgumentException(JsonUtils.concat(index, " step: Bad resultCropNRotateModel"));
                }
                // Earlier steps are passed as history; the first step has none, so null is passed.
                ArrayList<CompositionStep> previousSteps = index > 0 ? new ArrayList<>(eventSteps.subList(0, index)) : null;
                Uri remoteResultUri = resultContent.uriPair.remote.getUri();
                Objects.toString(remoteResultUri);
                AnalyticsInfo info = AnalyticsInfo.create(this, AnalyticsEvent.ProcessingType.Constructor);
                // RESULT_STUB_URI fills the input and process model slots; only data.resultUri
                // gets the real remote URI before buildResultEvent.
                Uri stubUri = CropNRotateModel.RESULT_STUB_URI;
                CropNRotateModel[] resultModels = new CropNRotateModel[]{
                        new CropNRotateModel(new ImageUriPair(stubUri, null, null, null))
                };
                ImageProcessModel[] processModels = new ImageProcessModel[]{
                        new ImageProcessModel(new SizedImageUri(stubUri, null), null, null, null, 0, null, false)
                };
                ProcessorState state = new ProcessorState(context, BaseEvent.newSessionId(), processModels, null, stepCopy, this, info,
                        resultModels, previousSteps, 3, eventFaceFound, false, true, 0L, thread);
                state.data.resultUri = remoteResultUri;
                stepEvent = state.buildResultEvent();
            }
            // A fresh copy of copiedSteps holds steps 0 to i at this point. addResult then
            // rebuilds the list from the previous entry's steps plus this last step, so entry i
            // lists the steps up to i.
            addResult(new ProcessingResultEvent(stepEvent.sessionId, stepEvent.kind, stepEvent.resultUri,
                    stepEvent.resultData, stepEvent.resultExtras, new ArrayList<CompositionStep>(copiedSteps),
                    stepEvent.originalFaceFound));
        }

        // Sticker and text layers come from the saved collage bundle.
        textModels = CollageView.getStickersList(createdCompositionCollageBundle);
        // The created composition and its bundle are kept only when the source template is a
        // CompositionModel.
        if (model instanceof CompositionModel) {
            mCreatedComposition = (CompositionModel) model;
            this.mCreatedCompositionCollageBundle = createdCompositionCollageBundle;
        }
    }

    /**
     * Returns a JPEG of the original with its crop and rotation applied, plus an optional face
     * flag. With no crop and a cache URI, that URI is returned without decoding. Otherwise the
     * cache or source image is decoded through Glide and the call waits for it, so it cannot run
     * on the main thread; the bitmap is written as croppedOriginalName in the image dir and a
     * second Glide load of the new file is started without waiting. The Boolean is null when
     * detectFace is false.
     */
    public static Pair<Uri, Boolean> createCropped(Context context, CropNRotateModel originalModel, String croppedOriginalName, boolean detectFace)
            throws IOException, ExecutionException, InterruptedException {
        Uri cropped;
        Bitmap cropBitmap = null;
        // cropNRotate must be non-null here because isEmpty is called on it.
        if (originalModel.cropNRotate.isEmpty() && !UtilsCommon.isUriEmpty(originalModel.uriPair.cache)) {
            cropped = originalModel.uriPair.cache;
        } else {
            Uri uri = UtilsCommon.isUriEmpty(originalModel.uriPair.cache) ? originalModel.uriPair.source.getUri() : originalModel.uriPair.cache;
            BitmapTransformation[] transforms = new BitmapTransformation[]{
                    new Crop(originalModel.cropNRotate, true),
                    new GlideUtils.FitCenterOnlyDownscale()
            };
            int size = SimpleAsyncImageLoader.getImageSize(context);
            // Disk and memory caches are skipped so the crop is decoded from the file, not from an
            // earlier cached bitmap.
            RequestBuilder<Bitmap> options = Glide.get(context).getRequestManagerRetriever()
                    .get(context)
                    .asBitmap()
                    .load(uri)
                    .signature(GlideUtils.createCacheKey(uri))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            // AT_MOST lets Glide decode at or below the requested size, and FitCenterOnlyDownscale
            // only shrinks, never enlarges.
            DownsampleStrategy downsampleStrategy = DownsampleStrategy.AT_MOST;

            // get() waits for the decode; a load failure surfaces as ExecutionException.
            cropBitmap = options
                    .downsample(downsampleStrategy)
                    .format(UtilsCommon.getDecodeFormat(context))
                    .transform(transforms)
                    .submit(size, size)
                    .get();
            File cropedFile = new File(UtilsCommon.getImageDir(context), croppedOriginalName);
            FileOutputStream out = new FileOutputStream(cropedFile);
            try {
                // JPEG at quality 75; a failure is recorded to analytics and rethrown, and the
                // stream is closed in finally either way.
                cropBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            } catch (Throwable e) {
                AnalyticsUtils.recordCrash(context, null, e);
                e.printStackTrace();
                throw e;
            } finally {
                UtilsCommon.closeSilently(out);
            }
            cropped = Uri.fromFile(cropedFile);

            // The follow-up load uses the cropped file's own cache key and the shared disk
            // strategy; submit is not waited on.
            ObjectKey croppedKey = GlideUtils.createCacheKey(cropped);
            DiskCacheStrategy diskCacheStrategy = SimpleAsyncImageLoader.diskCacheStrategy;
            GlideUtils.FitCenterOnlyDownscale downscale = new GlideUtils.FitCenterOnlyDownscale();
            if (!cropBitmap.isRecycled()) {
                // load the cropped file into Glide's cache
                RequestBuilder<Bitmap> builder = Glide.get(context).getRequestManagerRetriever()
                        .get(context)
                        .asBitmap()
                        .load(cropped)
                        .downsample(downsampleStrategy)
                        .format(UtilsCommon.getDecodeFormat(context))
                        .diskCacheStrategy(diskCacheStrategy)
                        .skipMemoryCache(false);
                builder.transform(downscale);
                builder.signature(croppedKey);
                builder.submit(size, size);
            }
        }

        Boolean faceDetection = null;
        if (detectFace) {
            Log.i(TAG, "createCropped: cropped original ready, start face detector");

            try {
                // With a freshly decoded bitmap, detection runs on it; when the cached URI was
                // reused, cropBitmap is null and detection gets the URI and the crop settings.
                faceDetection = cropBitmap != null
                        ? FaceFinderService.hasFace(context, cropBitmap)
                        : FaceFinderService.hasFace(context, cropped, originalModel.cropNRotate);
                Log.i(TAG, "createCropped: face detector finished - faceFound=" + faceDetection);
            } catch (Throwable e) {
                Log.e(TAG, "createCropped: face detector failed", e);
                AnalyticsUtils.recordCrash(context, null, e);
                // A detector failure is reported as a face found (true), not as an error.
                faceDetection = true;
            }
        }

        return new Pair<>(cropped, faceDetection);
    }

    public void clearCurrentlyProcessing() {
        currentlyProcessingIndex = NO_INDEX;
    }

    /**
     * Replaces the original photo and drops every entry and one-shot variant choice, because all
     * results were computed from the old original.
     */
    public void setCropNRotateModel(CropNRotateModel[] originalModels, Uri croppedOriginal, int originalFaceFound) {

        this.originalModels = originalModels;
        this.croppedOriginal = croppedOriginal;
        this.originalFaceFound = originalFaceFound;

        if (UtilsCommon.isArrayEmpty(this.originalModels)) {
            croppedTrackingResult = null;
        } else {
            CropNRotateModel originalModel = this.originalModels[0];
            // For example the source URI followed by cropRect;flip;rotateDegrees; with a null
            // cropNRotate the text null is appended after the URI.
            croppedTrackingResult = originalModel.uriPair.source.getUri() + (originalModel.cropNRotate != null
                    ? originalModel.cropNRotate.cropRect + ";" + originalModel.cropNRotate.flip + ";" + originalModel.cropNRotate.rotateDegrees
                    : null);
        }
        clearOneShootSelectedVariants();
        resultEvents.clear();
    }

    public boolean hasTextModels() {
        return !(UtilsCommon.isEmpty(textModels));
    }

    public ArrayList<Bundle> getTextModels() {
        return textModels;
    }

    public boolean isOriginalEmpty() {
        return UtilsCommon.isArrayEmpty(originalModels);
    }

    public int getCurrentlyProcessing() {
        return currentlyProcessingIndex;
    }

    public boolean isCurrentlyProcessing() {
        return currentlyProcessingIndex != NO_INDEX;
    }

    /**
     * Also bumps incrementalStepId, so each run gets a new file prefix: variant 1 at id 4 gives
     * 1_4_, the next run 1_5_.
     */
    public void setCurrentlyProcessing(int index) {
        incrementalStepId++;
        currentlyProcessingIndex = index;
    }

    /**
     * False for any index outside the stored entries.
     */
    public boolean isErrorIndex(int index) {
        return Utils.isValidIndex(index, resultEvents) && resultEvents.get(index).errorEvent != null;
    }

    /**
     * These three error kinds are the skippable ones; the step is passed over rather than retried.
     */
    public boolean isNoFaceErrorIndex(int index) {
        if (isErrorIndex(index)) {
            Throwable ex = resultEvents.get(index).errorEvent.error;
            return ex instanceof NoFace || ex instanceof MouthClosed || ex instanceof AnotherPhoto;
        }
        return false;
    }

    public boolean hasError() {
        for (ConstructorProcessingEventContainer event : resultEvents) {
            if (event.errorEvent != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only two changes happen: a non-null error is appended when index equals the entry count, and
     * a null error removes the last entry when index points at it. With 3 entries, setError(3, e)
     * appends, setError(2, null) removes the last, and setError(1, e) changes nothing. Processing
     * is marked idle in every case.
     */
    public void setError(int index, ConstructorProcessingErrorEvent errorEvent) {
        if (errorEvent == null) {
            if (index >= 0 && index == resultEvents.size() - 1) {
                resultEvents.remove(index);
            }
        } else if (index == resultEvents.size()) {
            resultEvents.add(new ConstructorProcessingEventContainer(errorEvent));
        }
        clearCurrentlyProcessing();
    }

    public boolean hasAnyResult() {
        for (ConstructorProcessingEventContainer event : resultEvents) {
            if (event.resultEvent != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isStepsEmpty() {
        return UtilsCommon.isEmpty(steps);
    }

    public boolean hasStep(int index) {
        return Utils.isValidIndex(index, steps);
    }

    public ConstructorStep getStep(int index) {
        // Throws for an out-of-range index; getStepIfExists returns null instead.
        return steps.get(index);
    }

    public ConstructorStep getStepIfExists(int index) {
        return hasStep(index)
                ? steps.get(index) : null;
    }

    public String getStepLegacyId(int index) {
        return hasStep(index)
                ? steps.get(index).legacyId : null;
    }

    public int getStepsSize() {
        return steps.size();
    }

    public int getOriginalFaceFound() {
        return originalFaceFound;
    }

    /**
     * Throws when no original is set; check isOriginalEmpty first.
     */
    public CropNRotateModel getOriginalModel() {
        return originalModels[0];
    }

    public CropNRotateModel[] getOriginalModels() {
        return originalModels;
    }

    /**
     * Prefers the cached copy and falls back to the source URI.
     */
    public Uri getOriginalUri() {
        if (UtilsCommon.isArrayEmpty(originalModels)) {
            return null;
        }
        CropNRotateModel originalModel = originalModels[0];
        return UtilsCommon.isUriEmpty(originalModel.uriPair.cache)
                ? originalModel.uriPair.source.getUri()
                : originalModel.uriPair.cache;
    }

    /**
     * Takes the first step whether or not it is active.
     */
    public String[] getFirstStepIWS() {
        TemplateModel stepModel = getStepIfExists(0);
        return stepModel != null ? stepModel.iws : null;
    }

    public Uri getCroppedOriginalUri() {
        return croppedOriginal;
    }

    public String getCroppedTrackingResult() {
        return croppedTrackingResult;
    }

    public boolean hasResult(int index) {
        return getResult(index) != null;
    }

    public ProcessingResultEvent getResult(int index) {
        ConstructorProcessingEventContainer event =
                Utils.isValidIndex(index, resultEvents)
                        ? resultEvents.get(index)
                        : null;
        return event != null ? event.resultEvent : null;
    }

    /**
     * Result of the last active step without a skippable error; null if that step has no result
     * yet or no such step exists.
     */
    public ProcessingResultEvent getFinalResult() {
        return getResult(getLastActiveIndex());
    }

    /**
     * For an index with an entry, returns that entry's error or null. For an index past the
     * entries (or negative) it looks at the last entry and returns its error only if it is not
     * NoFace, MouthClosed or AnotherPhoto. With 2 entries and some other error in entry 1,
     * getError(3) returns it; with NoFace there, getError(3) is null.
     */
    public Throwable getError(int index) {

        if (resultEvents.isEmpty()) {
            return null;
        }

        ConstructorProcessingEventContainer event;
        if (resultEvents.size() > index && index >= 0) {
            event = resultEvents.get(index);
        } else {
            // no event yet: only a non-skippable error of the last event still blocks
            event = resultEvents.get(resultEvents.size() - 1);
            BaseErrorEvent errorEvent = event.errorEvent;
            if (errorEvent == null
                    || errorEvent.error instanceof NoFace
                    || errorEvent.error instanceof MouthClosed
                    || errorEvent.error instanceof AnotherPhoto) {
                event = null;
            }
        }

        return event != null && event.errorEvent != null ? event.errorEvent.error : null;
    }

    public String getResultFilePrefix() {
        // Variant 0 with counter 7 gives 0_7_.
        return Integer.toString(variantIndex) + "_" + incrementalStepId + "_";
    }

    public String getCroppedSourceFilename() {
        return CROPPED_SOURCE_FILE_PREFIX + Integer.toString(variantIndex) + ".jpg";
    }

    /**
     * With no stored result yet, the event is stored as given. Otherwise it is stored with a
     * rebuilt step list: the steps of the nearest earlier active result plus only the last step of
     * the new event. Events with empty compositionSteps are then dropped. The entry is always
     * appended, so it lands at a step's index only when all earlier entries exist; addStep and
     * editStep clear later entries first.
     */
    public void addResult(ProcessingResultEvent event) {

        if (!hasAnyResult()) {
            resultEvents.add(new ConstructorProcessingEventContainer(event));
        } else if (!UtilsCommon.isEmpty(event.compositionSteps)) {
            int eventIndex = resultEvents.size();
            ProcessingResultEvent prevEvent = getPreviousResultEvent(eventIndex);
            ArrayList<CompositionStep> steps = (prevEvent != null)
                    ? new ArrayList<>(prevEvent.compositionSteps) : new ArrayList<>(getVisibleStepsCount());
            steps.add(event.compositionSteps.get(event.compositionSteps.size() - 1));

            resultEvents.add(new ConstructorProcessingEventContainer(
                    new ProcessingResultEvent(event.sessionId, event.kind, event.resultUri, event.resultData, event.resultExtras, steps, event.originalFaceFound)
            ));
        }
    }

    /**
     * Inserts the event's last composition step at currentIndex, where currentIndex equal to the
     * step count appends; other indices do nothing. A result of a kind other than IMAGE first
     * removes every step from currentIndex on, so the new step ends the list. Entries from
     * currentIndex on are discarded before the optional result is appended.
     */
    public void addStep(int currentIndex, ProcessingResultEvent event, boolean allowAddResult) {
        if (currentIndex >= 0 && currentIndex <= steps.size()) {
            ArrayList<CompositionStep> insertSteps = event.compositionSteps;

            CompositionStep step = insertSteps.get(insertSteps.size() - 1);

            if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
                clearTemplatesFrom(currentIndex);
            }

            incrementalStepId++;
            ConstructorStep newStep = new ConstructorStep(step, incrementalStepId);
            ResultWebProcessingFragment.putWebData(newStep.outOptions, ResultWebProcessingFragment.getWebData(step.outOptions));

            steps.add(currentIndex, newStep);
            clearResultsFrom(currentIndex);
            if (allowAddResult) {
                addResult(event);
            }
        }
    }

    /**
     * The step's own entry is kept and only later ones are cleared, since later inputs depend on
     * which steps are active; inputs are then relocked.
     */
    public boolean changeStepVisibility(int currentIndex, boolean active) {
        if (!hasStep(currentIndex)) {
            return false;
        }
        steps.get(currentIndex).setActive(active);
        clearResultsFrom(currentIndex + 1);

        normalizeStepsContent();
        return true;
    }

    /**
     * Replaces step currentIndex with the event's last composition step. A non-image result drops
     * every step from currentIndex on; an image result removes only that step. The new step gets a
     * fresh id, entries from currentIndex on are cleared and inputs renormalized before the
     * optional result is appended.
     */
    public void editStep(int currentIndex, ProcessingResultEvent event, boolean allowAddResult) {
        if (!hasStep(currentIndex)) {
            return;
        }
        ArrayList<CompositionStep> inserSteps = event.compositionSteps;

        CompositionStep step = inserSteps.get(inserSteps.size() - 1);

        if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
            clearTemplatesFrom(currentIndex);
        } else {
            steps.remove(currentIndex);
        }

        incrementalStepId++;
        ConstructorStep newStepInfos = new ConstructorStep(step, incrementalStepId);
        ResultWebProcessingFragment.putWebData(newStepInfos.outOptions, ResultWebProcessingFragment.getWebData(step.outOptions));

        steps.add(currentIndex, newStepInfos);
        clearResultsFrom(currentIndex);

        normalizeStepsContent();
        if (allowAddResult) {
            addResult(event);
        }
    }

    /**
     * Replaces one step's inputs in place while keeping its result slot: the first result-marked
     * content of the old list is reused for each result entry in newContent. If the old list had
     * none, newContent is used as given. Entries from this step on are then cleared.
     */
    public void editStepPhotos(int currentIndex, CropNRotateModel[] newContent) {
        if (!hasStep(currentIndex)) {
            return;
        }
        ConstructorStep stepInfos = steps.get(currentIndex);

        CropNRotateModel lastResult = null;
        for (CropNRotateModel images : stepInfos.contents) {
            if (images.isResult()) {
                lastResult = images;
                break;
            }
        }
        stepInfos.contents.clear();

        for (int i = 0; i < newContent.length; i++) {
            CropNRotateModel cropNRotateModel = newContent[i];
            if (cropNRotateModel.isResult() && lastResult != null) {
                stepInfos.contents.add(lastResult);
            } else {
                stepInfos.contents.add(cropNRotateModel);
            }
        }

        clearResultsFrom(Math.max(0, currentIndex));
    }

    public void deleteStep(int currentIndex) {
        if (!hasStep(currentIndex)) {
            return;
        }
        steps.remove(currentIndex);
        clearResultsFrom(currentIndex);

        normalizeStepsContent();
    }

    /**
     * Counts steps with isActive true; hidden steps are skipped.
     */
    public int getVisibleStepsCount() {
        int visibleStepsCount = 0;
        for (ConstructorStep step : steps) {
            if (step.isActive()) {
                visibleStepsCount++;
            }
        }
        return visibleStepsCount;
    }

    /**
     * Returns NO_INDEX when not processing or when the current step already has a successful
     * entry. Otherwise it scans steps up to currentIndex that have entries and returns the first
     * with a non-skippable error, so it is retried; if none, it returns the first index past
     * currentIndex or past the entries. With 4 steps, entries [ok, NoFace] and currentIndex 2, it
     * returns 2; with [ok, other error] and currentIndex 1, it returns 1.
     */
    public int getNextProcessingIndex(int currentIndex) {
        // not processing
        if (currentIndex < 0) {
            return NO_INDEX;
        }

        if (currentIndex < resultEvents.size()
                && resultEvents.get(currentIndex) != null
                && !isErrorIndex(currentIndex)) { // success
            return NO_INDEX;
        }

        int processingStep = 0;
        for (; processingStep < steps.size(); processingStep++) {
            if (processingStep <= currentIndex && processingStep < resultEvents.size()) {
                BaseErrorEvent errorEvent = resultEvents.get(processingStep).errorEvent;
                if (errorEvent != null &&
                        !(errorEvent.error instanceof NoFace
                                || errorEvent.error instanceof MouthClosed
                                || errorEvent.error instanceof AnotherPhoto)) {
                    return processingStep;
                }
            } else {
                break;
            }
        }

        return processingStep;
    }

    /**
     * Walks back from skipFromIndex to the nearest active step whose entry is not a skippable
     * error. With steps [active, active, hidden] and NoFace in entry 1, starting at 2 skips steps
     * 2 and 1 and returns 0. An out-of-range start or no match gives NO_INDEX.
     */
    public int getLastActiveIndex(int skipFromIndex) {
        if (!hasStep(skipFromIndex)) {
            return NO_INDEX;
        }

        for (int index = skipFromIndex; index >= 0; index--) {
            if (steps.get(index).isActive() && !isNoFaceErrorIndex(index)) {
                return index;
            }
        }

        return NO_INDEX;
    }

    /**
     * With no steps this passes -1, which gives NO_INDEX.
     */
    public int getLastActiveIndex() {
        return getLastActiveIndex(steps.size() - 1);
    }

    public void clearOneShootSelectedVariants() {
        for (ConstructorStep step : steps) {
            step.clearOneShootSelectedVariant(null);
        }
    }

    /**
     * Returns false for out-of-range indices or when the order is unchanged, as with from equal to
     * to. Otherwise entries from the earlier of the two positions are cleared, since each step
     * from there may get different input; moving 3 to 1 clears from 1.
     */
    public boolean moveStep(int from, int to) {
        if (from >= 0 && to >= 0 && from < this.steps.size() && to < this.steps.size()) {
            ArrayList<ConstructorStep> oldOrder = new ArrayList<>(this.steps);

            CompositionStep movedStep = this.steps.remove(from);
            this.steps.add(to, (ConstructorStep) movedStep);

            if (oldOrder.equals(this.steps)) {
                return false;
            }

            clearResultsFrom(Math.min(from, to));
            normalizeStepsContent();
            return true;
        }

        return false;
    }

    /**
     * Reorders without bounds checks, without clearing entries and without renormalizing, so
     * entries and input locks still follow the old order; out-of-range indices throw.
     */
    public ConstructorStep moveStepSoft(int from, int to) {
        final ConstructorStep movedStep = this.steps.remove(from);
        this.steps.add(to, movedStep);
        return movedStep;
    }

    /**
     * Up to and including the first active step, each step's first content is a locked non-result
     * input, the user's photo. After an active step, each later step's first content is unlocked
     * and marked as a result, taking the previous output. With [hidden, active, active], steps 0
     * and 1 get locked inputs and step 2 a result input.
     */
    private void normalizeStepsContent() {
        boolean isBotFaceFinded = true;
        for (ConstructorStep step : steps) {
            if (!UtilsCommon.isEmpty(step.contents)) {
                CropNRotateModel firstContent = step.contents.get(0);
                firstContent.setLocked(isBotFaceFinded);
                firstContent.setResult(!isBotFaceFinded);
            }

            isBotFaceFinded = isBotFaceFinded && !step.isActive();
        }
    }

    /**
     * Searches from currentIndex, capped at the last entry, back to 0 for an entry with a result
     * whose step is active; currentIndex itself is included. Null when currentIndex is outside the
     * steps or no entry has a result.
     */
    public ProcessingResultEvent getPreviousResultEvent(int currentIndex) {
        if (currentIndex >= 0 && currentIndex < steps.size() && hasAnyResult()) {
            for (int index = Math.min(resultEvents.size() - 1, currentIndex); index >= 0; index--) {
                ConstructorProcessingEventContainer event = resultEvents.get(index);
                if (event != null && event.resultEvent != null && steps.get(index).isActive()) {
                    return event.resultEvent;
                }
            }
        }

        return null;
    }

    /**
     * Walks back from startFromIndex, skipping entries with skippable errors, and returns the
     * first result; any other error ends the search with null. Step visibility is not checked, and
     * a start past the entries returns null at once.
     */
    public ProcessingResultEvent getSkippableActiveResult(int startFromIndex) {
        for (int index = startFromIndex; index >= 0 && index < resultEvents.size(); index--) {
            ConstructorProcessingEventContainer event = resultEvents.get(index);
            if (event.resultEvent != null) {
                return event.resultEvent;
            }

            Throwable ex = event.errorEvent.error;
            if (!(ex instanceof NoFace || ex instanceof MouthClosed || ex instanceof AnotherPhoto)) {
                break;
            }
        }

        return null;
    }

    @Override
    public String getAnalyticId() {
        // The numeric template id as text.
        return Long.toString(id);
    }

    public void setAnalyticsActiveIndex(int index) {
        this.analyticsActiveIndex = index;
    }

    public int getAnalyticsActiveIndex() {
        return analyticsActiveIndex;
    }

    /**
     * Returns the step count, not the last index: 3 steps give 3.
     */
    public int getAnalyticsMaxStepsIndex() {
        return steps.size();
    }

    /**
     * Builds debug text: each step id with (HIDDEN) when inactive, network-sourced contents as
     * (HTTP) and others as (FILE) with their fixed and result flags, then the step list of each
     * result entry or the error entry's text.
     */
    public String getInfo() {
        StringBuilder info = new StringBuilder();
        info.append("steps " + steps.size() + ": \n");

        for (ConstructorStep step : steps) {
            info.append(step.id).append(step.isActive() ? "" : "(HIDDEN)").append("{");
            for (CropNRotateModel model : step.contents) {
                if (UtilsCommon.isNetworkUri(model.uriPair.source.getUri())) {
                    info.append("(HTTP), ");
                } else {
                    info.append("(FILE)").append(model.isFixed() ? "(FIXED)" : "").append(model.isResult() ? "(RESULT)" : "").append(", ");
                }
            }
            info.append("} ");
        }

        info.append("\nResultEvents: " + resultEvents.size());
        if (!UtilsCommon.isEmpty(resultEvents)) {
            for (int i = 0; i < resultEvents.size(); i++) {
                info.append("\n");
                ConstructorProcessingEventContainer item = resultEvents.get(i);
                if (item.resultEvent != null) {
                    for (CompositionStep step : item.resultEvent.compositionSteps) {
                        info.append(step.id).append("{");
                        for (CropNRotateModel model : step.contents) {
                            if (UtilsCommon.isNetworkUri(model.uriPair.source.getUri())) {
                                info.append("(HTTP), ");
                            } else {
                                info.append("(FILE)").append(model.isFixed() ? "(FIXED)" : "").append(model.isResult() ? "(RESULT)" : "").append(", ");
                            }
                        }
                        info.append("} ");
                    }
                } else {
                    info.append(item.errorEvent);
                }
            }
        }

        return info.toString();
    }

    /**
     * 1-based position among active steps: with [active, hidden, active], index 2 gives 2. Null
     * for a hidden step or an out-of-range index.
     */
    public Integer getActivePosition(int stepIndex) {
        if (hasStep(stepIndex)) {
            ConstructorStep currentStep = getStep(stepIndex);
            if (currentStep != null && currentStep.isActive()) {
                int visiblePosition = 0;
                for (ConstructorStep step : steps) {
                    if (step == currentStep) {
                        return visiblePosition + 1;
                    }
                    if (step.isActive()) {
                        visiblePosition++;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Drops every step from currentIndex to the end; an out-of-range index does nothing.
     */
    private void clearTemplatesFrom(int currentIndex) {
        if (!hasStep(currentIndex)) {
            return;
        }

        steps.subList(currentIndex, steps.size()).clear();
    }

    /**
     * When currentIndex is at or past the entry count nothing is cleared, and one-shot variant
     * choices are kept too.
     */
    private void clearResultsFrom(int currentIndex) {
        if (!Utils.isValidIndex(currentIndex, resultEvents)) {
            return;
        }
        resultEvents.subList(currentIndex, resultEvents.size()).clear();

        clearOneShootSelectedVariants();
    }

    public Bundle getCreatedCompositionCollageBundle() {
        return mCreatedCompositionCollageBundle;
    }

    public CompositionModel getCreatedComposition() {
        return mCreatedComposition;
    }

    /**
     * Paths of all stored results in step order, then the original's cache path if one is set.
     */
    public List<String> getAllResultsImagesPaths() {
        List<String> results = new ArrayList<>();
        for (int index = 0; index < resultEvents.size(); index++) {
            if (hasResult(index)) {
                results.add(resultEvents.get(index).resultEvent.resultUri.getPath());
            }
        }

        if (originalModels != null && originalModels.length > 0) {
            Uri originalModel = originalModels[0].uriPair.cache;
            if (originalModel != null) {
                results.add(originalModel.getPath());
            }
        }

        return results;
    }

    /**
     * Stores what sharing needs: the composition, its collage bundle, the watermark flag and the
     * downloaded file.
     */
    public void setShareData(Bundle createdCompositionCollageBundle, CompositionModel createdComposition
            , boolean watermarkRemoved, Uri downloadedUri) {
        this.mCreatedCompositionCollageBundle = createdCompositionCollageBundle;
        this.mCreatedComposition = createdComposition;
        this.mWatermarkRemoved = watermarkRemoved;
        this.mDownloadedUri = downloadedUri;
    }

    public Uri getDownloadedUri() {
        return mDownloadedUri;
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    public void setTextModels(ArrayList<Bundle> textModels) {
        this.textModels = textModels;
    }

    /**
     * Field order must match the private Parcel constructor exactly; a new field goes at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(variantIndex);
        parcel.writeInt(incrementalStepId);
        parcel.writeInt(currentlyProcessingIndex);
        UtilsCommon.writeList(parcel, steps, flags);
        UtilsCommon.writeList(parcel, textModels, flags);
        UtilsCommon.writeList(parcel, resultEvents, flags);
        parcel.writeParcelableArray(originalModels, flags);
        // Written as text; a null URI writes a null string, read back through parseUriOrNull.
        parcel.writeString(croppedOriginal == null ? null : croppedOriginal.toString());
        parcel.writeString(croppedTrackingResult);
        parcel.writeInt(originalFaceFound);
        parcel.writeInt(analyticsActiveIndex);
        // The boolean is stored as 1 or 0 and read back by comparing with 1.
        parcel.writeInt(mWatermarkRemoved? 1 : 0);
        parcel.writeParcelable(mDownloadedUri, flags);
        parcel.writeParcelable(mCreatedComposition, flags);
        parcel.writeParcelable(mCreatedCompositionCollageBundle, flags);
    }

    /**
     * Reads fields in the order writeToParcel writes them, using the given loader for lists and
     * parcelables.
     */
    private ConstructorModel(Parcel source, ClassLoader loader) {
        super(source, loader);
        currentlyProcessingIndex = NO_INDEX;
        variantIndex = source.readInt();
        incrementalStepId = source.readInt();
        currentlyProcessingIndex = source.readInt();
        steps = UtilsCommon.readList(source, loader);
        textModels = UtilsCommon.readList(source, loader);
        resultEvents = UtilsCommon.readList(source, loader);
        originalModels = Utils.readTypedArray(source, loader, CropNRotateModel[].class);
        croppedOriginal = Utils.parseUriOrNull(source.readString());
        croppedTrackingResult = source.readString();
        originalFaceFound = source.readInt();
        analyticsActiveIndex = source.readInt();
        mWatermarkRemoved = source.readInt() == 1;
        mDownloadedUri = source.readParcelable(loader);
        mCreatedComposition = source.readParcelable(loader);
        mCreatedCompositionCollageBundle = source.readParcelable(loader);
    }

}
