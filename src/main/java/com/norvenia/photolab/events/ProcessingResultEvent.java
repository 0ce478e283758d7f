/*
 * Holds the outcome of one processing session and derives views of it from its composition steps.
 * The main constructor copies each of its seven inputs into a group of alias fields, so every
 * alias of one input holds the same value. The copy constructor and the Parcel constructor both go
 * through that constructor, which is why only the seven inputs are parceled and the aliases come
 * back on their own. The getters read the first step for the input photos and the last step for
 * result options, size and content, and return empty or null values when there are no steps. Kind
 * classifies files by extension and parcels itself by ordinal.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.FileExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The result of a processing session: the local result file (resultUri), the uploaded one
 * (remoteUri), the tracking string of the result (the remote file name, also used as cache
 * signature), the composition steps that made it and the face flags (bit 1: face in the original,
 * bit 2: face in the result).
 * <p>
 * Callers read each value under several names; the aliases below hold the same value.
 */
public class ProcessingResultEvent extends BaseEvent implements Parcelable {

    // One key: the screens hand the result on and read it under any of the three names.
    public static final String EXTRA = "processing_result_event";
    public static final String ARG = EXTRA;
    public static final String EXTRA_RESULT = EXTRA;

    public final Kind kind;
    public final Kind templateModel;
    public final Kind sourceUri;
    public final Kind source;

    public final Uri resultUri;
    public final Uri uri;
    public final Uri imageUri;
    public final Uri cacheUri;
    public final Uri previewUri;

    public final Uri remoteUri;
    public final Uri resultData;
    public final Uri resultInfo;
    public final Uri extra;

    public final String trackingInfo;
    public final String resultExtras;
    public final String sourceInfo;
    public final String resultId;
    public final String signature;
    public final String cacheSignature;
    public final String resultUrl;
    public final String shareUrl;
    public final String trackingResult;
    public final String tag;
    public final String analyticsInfo;
    public final String name;
    public final String remoteUrl;
    public final String templateName;
    public final String processingInfo;
    public final String imageInfo;

    public final ArrayList<CompositionStep> compositionSteps;
    public final ArrayList<CompositionStep> steps;
    public final ArrayList<CompositionStep> resultHistory;
    public final ArrayList<CompositionStep> cached;
    public final ArrayList<CompositionStep> results;

    public final int faceFound;
    public final int originalFaceFound;
    public final int flags;
    public final int info;
    public final int extras;
    public final int resultType;

    public ProcessingResultEvent(double sessionId, Kind kind, Uri resultUri, Uri remoteUri, String trackingInfo,
                                 ArrayList<CompositionStep> compositionSteps, int faceFound) {
        super(sessionId);
        this.kind = this.templateModel = this.sourceUri = this.source = kind;
        this.resultUri = this.uri = this.imageUri = this.cacheUri = this.previewUri = resultUri;
        this.remoteUri = this.resultData = this.resultInfo = this.extra = remoteUri;
        this.trackingInfo = this.resultExtras = this.sourceInfo = this.resultId = this.signature
                = this.cacheSignature = this.resultUrl = this.shareUrl = this.trackingResult = this.tag
                = this.analyticsInfo = this.name = this.remoteUrl = this.templateName = this.processingInfo
                = this.imageInfo = trackingInfo;
        // The step list is stored by reference, not copied: all five aliases, and any copy made by
        // the copy constructor, point at the same list, so a change made through one is seen
        // through all.
        this.compositionSteps = this.steps = this.resultHistory = this.cached = this.results = compositionSteps;
        this.faceFound = this.originalFaceFound = this.flags = this.info = this.extras = this.resultType = faceFound;
    }

    /**
     * A copy with the same values; the step list is shared.
     */
    public ProcessingResultEvent(ProcessingResultEvent src) {
        this(src.sessionId, src.kind, src.resultUri, src.remoteUri, src.trackingInfo, src.compositionSteps, src.faceFound);
    }

    /**
     * Postprocessing is offered unless the template or one of the steps disables it.
     */
    public static boolean isPostprocessingSupported(TemplateModel template, List<? extends TemplateModel> steps) {
        // Without a template nothing is offered, and a null step list skips the loop so the
        // template alone decides; for example, a template that allows it with steps [allowed,
        // disabled] gives false at the second step.
        if (template == null || template.flags.disablePostprocessing) {
            return false;
        }
        if (steps != null) {
            for (TemplateModel step : steps) {
                if (step.flags.disablePostprocessing) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean supportsPostprocessing(TemplateModel template, List<? extends TemplateModel> steps) {
        return isPostprocessingSupported(template, steps);
    }

    public final Uri getResultUri() {
        return resultUri;
    }

    // Names under which Kotlin callers read the values.

    public final Uri getResultPath() {
        return resultUri;
    }

    public final Uri getResultImage() {
        return resultUri;
    }

    public final Uri getResult() {
        return resultUri;
    }

    public final String getCacheKey() {
        return trackingInfo;
    }

    public final Uri getProcessorState() {
        return resultUri;
    }

    public final Uri getRemoteResultUri() {
        return remoteUri;
    }

    public final Uri getTemplate() {
        return remoteUri;
    }

    public final ArrayList<CompositionStep> getProcessingStepModels() {
        return compositionSteps;
    }

    public final int getVariantIndex() {
        return faceFound;
    }

    public final int getCompositionId() {
        return faceFound;
    }

    /**
     * The last step, or null without steps.
     */
    public final CompositionStep getLastStep() {
        // For steps [a, b, c] this returns c; a null list and an empty list both give null, which
        // every getter built on it handles.
        return compositionSteps == null || compositionSteps.isEmpty() ? null
                : compositionSteps.get(compositionSteps.size() - 1);
    }

    public final CompositionStep getContent() {
        return getLastStep();
    }

    /**
     * The output options of the last step (result size, corners matrix, face points...), never
     * null.
     */
    public final Bundle getExtras() {
        CompositionStep last = getLastStep();
        return last == null || last.outOptions == null ? new Bundle() : last.outOptions;
    }

    public final Bundle getEmotionName() {
        return getExtras();
    }

    public final Size getSize() {
        // The size is read from the last step's output options; with no steps it is read from an
        // empty Bundle.
        return Size.Companion.getFrom(getExtras());
    }

    public final Size getResultSize() {
        return getSize();
    }

    /**
     * True when the result is wider than high.
     */
    public final boolean getProcessingParams() {
        Size size = getSize();
        // A null size or a square one such as 512x512 gives false, while 640x480 gives true.
        return size != null && size.getWidth() > size.getHeight();
    }

    /**
     * The input photos: the contents of the first step.
     */
    public final ArrayList<CropNRotateModel> getCropNRotateModels() {
        // Inputs come from the first step only; no steps, or a first step with null contents, give
        // an empty list, otherwise the step's own list is returned rather than a copy.
        return compositionSteps == null || compositionSteps.isEmpty() || compositionSteps.get(0).contents == null
                ? new ArrayList<CropNRotateModel>(0) : compositionSteps.get(0).contents;
    }

    public final ArrayList<CropNRotateModel> getCropModels() {
        return getCropNRotateModels();
    }

    public final ArrayList<CropNRotateModel> getInputModels() {
        return getCropNRotateModels();
    }

    /**
     * The result content of the last step, or null.
     */
    public final CropNRotateModel getResultContent() {
        CompositionStep last = getLastStep();
        // Contents are checked for null before asking the step for its result content, so a step
        // without contents gives null.
        return last == null || last.contents == null ? null : last.getResultContent();
    }

    public final CropNRotateModel getResultData() {
        return getResultContent();
    }

    /**
     * The result contents of all steps, in step order.
     */
    public final ArrayList<CropNRotateModel> getResults() {
        // Steps without contents or without a result content are skipped, so the list can be
        // shorter than the step count; three steps whose middle one has null contents give at most
        // two entries.
        ArrayList<CropNRotateModel> list = new ArrayList<>();
        if (compositionSteps != null) {
            for (CompositionStep step : compositionSteps) {
                CropNRotateModel content = step.contents == null ? null : step.getResultContent();
                if (content != null) {
                    list.add(content);
                }
            }
        }
        return list;
    }

    /**
     * The number of the user's photos over all steps; a previous result fed into a step is not
     * counted.
     */
    public final int getPhotoCount() {
        int count = 0;
        if (compositionSteps != null) {
            for (CompositionStep step : compositionSteps) {
                if (step.contents == null) continue;
                for (CropNRotateModel content : step.contents) {
                    // Null entries and entries marked as a result are skipped; a first step with
                    // two photos and a second step holding the first result plus one new photo
                    // give 3.
                    if (content != null && !content.isResult()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public final int postprocessPhotosCount() {
        return getPhotoCount();
    }

    /**
     * True when no step has sound.
     */
    public final boolean isSoundless() {
        if (compositionSteps != null) {
            for (CompositionStep step : compositionSteps) {
                // Stops at the first step with sound; a null or empty list counts as soundless.
                if (step.flags.hasSound) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when a step uses an effect of a version before 4.
     */
    public final boolean isAnimated() {
        if (compositionSteps != null) {
            for (CompositionStep step : compositionSteps) {
                // One step below version 4 is enough; steps that are all of version 4 or above
                // give false, and so does a null or empty list.
                if (step.version < 4) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProcessingResultEvent)) return false;
        ProcessingResultEvent that = (ProcessingResultEvent) o;
        // Equality uses the session, kind, face flags, both URIs and the tracking string; the
        // steps are left out, so results with different step lists compare equal when these match,
        // and the aliases need no check because they repeat these fields.
        return sessionId == that.sessionId && kind == that.kind && faceFound == that.faceFound
                && equal(resultUri, that.resultUri) && equal(remoteUri, that.remoteUri)
                && TextUtils.equals(trackingInfo, that.trackingInfo);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares, leaving out remoteUri and faceFound, so
        // results that differ only in those share a hash.
        int result = Double.valueOf(sessionId).hashCode();
        result = 31 * result + (kind == null ? 0 : kind.hashCode());
        result = 31 * result + (resultUri == null ? 0 : resultUri.hashCode());
        result = 31 * result + (trackingInfo == null ? 0 : trackingInfo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ProcessingResultEvent{sessionId=" + sessionId + ", kind=" + kind + ", resultUri=" + resultUri
                + ", remoteUri=" + remoteUri + ", trackingInfo=" + trackingInfo + ", faceFound=" + faceFound + "}";
    }

    /**
     * Read in the order writeToParcel writes.
     */
    protected ProcessingResultEvent(Parcel in) {
        // Java evaluates the arguments left to right, which keeps the write order: session id,
        // kind ordinal, result URI, remote URI, tracking string, steps, face flags.
        this(in.readDouble(),
                Kind.values()[in.readInt()],
                (Uri) in.readParcelable(Uri.class.getClassLoader()),
                (Uri) in.readParcelable(Uri.class.getClassLoader()),
                in.readString(),
                in.createTypedArrayList(CompositionStep.CREATOR),
                in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        // Kind is written as its ordinal, so kind must be non-null here, and the order of the Kind
        // constants is part of the parceled form: reordering them would read a parcel written
        // earlier as another kind.
        dest.writeInt(kind.ordinal());
        dest.writeParcelable(resultUri, flags);
        dest.writeParcelable(remoteUri, flags);
        dest.writeString(trackingInfo);
        dest.writeTypedList(compositionSteps);
        dest.writeInt(faceFound);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingResultEvent> CREATOR = new Creator<ProcessingResultEvent>() {
        @Override
        public ProcessingResultEvent createFromParcel(Parcel in) {
            return new ProcessingResultEvent(in);
        }

        @Override
        public ProcessingResultEvent[] newArray(int size) {
            return new ProcessingResultEvent[size];
        }
    };

    /**
     * What a result (or a share target) is: a still image, an animation, a video or a link.
     */
    public enum Kind implements Parcelable {
        IMAGE, GIF, VIDEO, URL;

        public static final String EXTRA = "result_kind";

        /**
         * Takes a file name, a path or a bare extension: "gif" gives GIF, "mp4" VIDEO, anything
         * else IMAGE.
         */
        public static Kind getKindByFileExtension(String nameOrExtension) {
            // A null name is treated as an image.
            if (nameOrExtension == null) {
                return IMAGE;
            }
            int dot = nameOrExtension.lastIndexOf('.');
            // Only the text after the last dot is kept, lower-cased with Locale.US so the device
            // locale does not change it; "photo.final.GIF" gives "gif" and so GIF, while "mp4"
            // with no dot is used whole and gives VIDEO.
            String ext = (dot >= 0 ? nameOrExtension.substring(dot + 1) : nameOrExtension).toLowerCase(Locale.US);
            if (FileExtension.isGif(ext)) {
                return GIF;
            } else if (FileExtension.isMp4(ext)) {
                return VIDEO;
            }
            return IMAGE;
        }

        public static Kind getKindByFileExtension(Uri uri) {
            // FileExtension takes the extension from the URI, and the String overload then
            // classifies it as above.
            return getKindByFileExtension(FileExtension.getExtension(uri));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel in) {
                // The ordinal written by writeToParcel indexes values(), so the constants must
                // keep the same order between the writer and the reader.
                return Kind.values()[in.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
