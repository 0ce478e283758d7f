/*
 * Pairs an optional server mask with the crop/rotate model it edits, plus a mask URL that is set
 * after construction. Static helpers walk a processing result's composition steps to decide
 * whether masks may be offered for editing. getBodyMasks matches "body" masks from each step's
 * output options to that step's content models. The hideMask flags and template versions gate
 * getBodyMasks, getNextStepAltMasks and isWebProcessHideMask. Instances travel as Parcelables:
 * writeToParcel writes three values in the order the Parcel constructor reads them back.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.services.processing.ProcessorStep;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;

public class EditableMask implements Parcelable {
    public static final String TAG = UtilsCommon.getTag("EditableMask");
    public static final String EXTRA = EditableMask.class.getSimpleName();

    /**
     * Steps below this version are unsupported: they block result-slot masks and alternative
     * masks, and they can force masks to be hidden. getNextStepAltMasks compares against the same
     * value written as a literal 4.
     */
    private static final int MIN_SUPPORTED_TEMPLATE_VERSION = 4;

    @NonNull
    public final CropNRotateModel mCropNRotateModel;
    @Nullable
    public final Mask mMask;
    /**
     * Not set by the main constructor, so it stays null until assigned; it is still written to and
     * read from the parcel.
     */
    public String mEditedMaskUrl;

    public EditableMask(@Nullable Mask mask, @NonNull CropNRotateModel cropNRotateModel) {
        mMask = mask;
        mCropNRotateModel = cropNRotateModel;
    }

    /**
     * Checks input mask urls hide logic
     */
    private static boolean isWebProcessHideMask(@NonNull CompositionStep compositionStep, boolean checkVersion) {
        // Hides when the step's hideMask flag is set, or when version checking is requested and
        // the step is too old. For example, a version 3 step without hideMask hides only if
        // checkVersion is true.
        if (compositionStep.flags.hideMask || (checkVersion && !checkVersion(compositionStep.version))) {
            return true;
        }

        return false;
    }

    public static boolean checkVersion(int version) {
        return version >= MIN_SUPPORTED_TEMPLATE_VERSION;
    }

    public static boolean checkVersion(ProcessingResultEvent result) {
        // Uses the lowest version across all steps, so one old step fails the whole result. Steps
        // of versions 5 and 3 give 3, which fails. With no steps the value stays 0 and also fails.
        int version = 0;
        if (!UtilsCommon.isEmpty(result.compositionSteps)) {
            version = Integer.MAX_VALUE;
            for (CompositionStep step : result.compositionSteps) {
                version = Math.min(step.version, version);
            }
        }

        return checkVersion(version);
    }

    public static boolean hasBodyMasks(@NonNull ProcessingResultEvent event) {
        // getBodyMasks returns null rather than an empty list, and the isEmpty check covers both
        // cases.
        return !UtilsCommon.isEmpty(getBodyMasks(event));
    }

    @Nullable
    public static ArrayList<EditableMask> getBodyMasks(@NonNull ProcessingResultEvent event) {
        if (UtilsCommon.isEmpty(event.compositionSteps)) {
            return null;
        }

        ArrayList<EditableMask> result = new ArrayList<>();

        int version = Integer.MAX_VALUE;

        // first model of the first step that is neither a result nor fixed
        CropNRotateModel firstRealRedrawTaskModel = null;
        // Only the first step's contents are searched; if every model there is a result or fixed,
        // this stays null and masks for result slots are dropped.
        for (CropNRotateModel optionModel : event.compositionSteps.get(0).contents) {
            if (!optionModel.isResult() && !optionModel.isFixed()) {
                firstRealRedrawTaskModel = optionModel;
                break;
            }
        }

        for (CompositionStep step : event.compositionSteps) {
            // One hidden step discards everything, including masks already collected from earlier
            // steps.
            if (step.flags.hideMask) {
                return null;
            }

            // This is a running minimum over the steps seen so far, including the current one, so
            // later steps do not affect earlier decisions.
            version = Math.min(step.version, version);

            if (step.outOptions.containsKey(Mask.EXTRA)) {
                ArrayList<Mask> masks = step.outOptions.getParcelableArrayList(Mask.EXTRA);
                if (UtilsCommon.isEmpty(masks)) {
                    continue;
                }

                // Keyed by mask.index; if two body masks share an index, the later one replaces
                // the earlier.
                SparseArray<Mask> indexToBodyMaskMap = new SparseArray<>(masks.size());
                for (Mask mask : masks) {
                    if (mask == null || !"body".equals(mask.name)) continue;

                    indexToBodyMaskMap.put(mask.index, mask);
                }

                if (indexToBodyMaskMap.size() == 0) {
                    continue;
                }

                for (int i = 0; i < step.contents.size(); i++) {
                    CropNRotateModel optionModel = step.contents.get(i);
                    // Skipped fixed models still advance i, so mask indexes keep lining up with
                    // content positions.
                    if (!optionModel.isResult() && optionModel.isFixed()) {
                        continue;
                    }

                    // Mask indexes are 1-based: the content at position 0 pairs with the mask
                    // whose index is 1.
                    Mask mask = indexToBodyMaskMap.get(i + 1);
                    if (mask != null) {
                        if (optionModel.isResult()) {
                            // result masks require a supported template version
                            if (version < MIN_SUPPORTED_TEMPLATE_VERSION) {
                                continue;
                            }

                            if (firstRealRedrawTaskModel == null) {
                                continue;
                            }

                            // A result slot's mask is attached to the first real redraw model, not
                            // to the result model itself.
                            optionModel = firstRealRedrawTaskModel;
                            result.add(new EditableMask(mask, optionModel));
                            firstRealRedrawTaskModel = null; // ability to show it once
                        } else {
                            result.add(new EditableMask(mask, optionModel));
                            // If that model already received its own mask, it is cleared so that a
                            // later result mask is not attached to it a second time.
                            if (firstRealRedrawTaskModel == optionModel) {
                                firstRealRedrawTaskModel = null; // ability to show it once
                            }
                        }
                    }
                }
            }
        }

        return !UtilsCommon.isEmpty(result) ? result : null;
    }

    @Nullable
    public static HashMap<String, String> getNextStepAltMasks(ProcessingResultEvent result) {
        // Returns the first step's alternative masks only if no step hides masks and every step is
        // at least version 4; otherwise it returns null.
        HashMap<String, String> altMasks = getFirstStepAltMasks(result);
        if (UtilsCommon.isEmpty(altMasks)) {
            return null;
        }

        for (CompositionStep step : result.compositionSteps) {
            if (step.flags.hideMask || step.version < 4) {
                return null;
            }
        }

        return altMasks;
    }

    @Nullable
    public static HashMap<String, String> getFirstStepAltMasks(ProcessingResultEvent result) {
        if (UtilsCommon.isEmpty(result.compositionSteps)) {
            return null;
        }

        // Reads the first content model of the first step, so it expects that step to have at
        // least one content.
        return result.compositionSteps.get(0).contents.get(0).altMasks;
    }

    public static String findFirstStepRemoteSrc(@NonNull ProcessorStateData data, int stepIndex) {
        // Prefers the state's composition steps. It falls back to the first processor step's
        // composition only when stepIndex is positive, and stepIndex has no other use. It returns
        // the remote URI of the first model that is neither a result nor fixed and has one, or
        // null.
        boolean compositionSteps = !UtilsCommon.isEmpty(data.compositionSteps);
        if (!compositionSteps && stepIndex <= 0) {
            return null;
        }

        ArrayList<CropNRotateModel> models = compositionSteps ? data.compositionSteps.get(0).contents
                : data.processorSteps.get(0).compositionStep.contents;
        for (int j = 0; j < models.size(); j++) {
            CropNRotateModel model = models.get(j);
            if (model.isResult() || model.isFixed()) {
                continue;
            }

            Uri uri = model.uriPair.getRemoteUri();
            if (uri != null) {
                return uri.toString();
            }
        }

        return null;
    }

    public static boolean isWebProcessHideMask(@NonNull ProcessorStateData data, int resultStep) {
        // Versions are checked on every step by default. The check is dropped when resultStep is a
        // valid index above 0 and that processor step holds a real redraw model. For example, if
        // resultStep is 2 and step 2 has only result or fixed models, processor steps 0 and 1 get
        // version checks, while step 2 and later are checked only for hideMask.
        boolean checkVersionAll = true;
        if (resultStep > 0 && Utils.isValidIndex(resultStep, data.processorSteps)) {
            boolean hasRealRedrawTasks = false;
            for (CropNRotateModel model : data.processorSteps.get(resultStep).compositionStep.contents) {
                if (!model.isResult() && !model.isFixed()) {
                    hasRealRedrawTasks = true;
                    break;
                }
            }

            if (hasRealRedrawTasks) {
                checkVersionAll = false;
            }
        }

        if (!UtilsCommon.isEmpty(data.compositionSteps)) {
            for (CompositionStep step : data.compositionSteps) {
                if (isWebProcessHideMask(step, checkVersionAll)) {
                    return true;
                }
            }
        }

        if (!UtilsCommon.isEmpty(data.processorSteps)) {
            for (int i = 0; i < data.processorSteps.size(); i++) {
                ProcessorStep step = data.processorSteps.get(i);

                if (isWebProcessHideMask(step.compositionStep, checkVersionAll && i < resultStep)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null model never matches. Otherwise it matches on equal source URIs, or on equal cache
     * URIs when both are set, or on equal remote URIs when both remotes are set.
     */
    public boolean matchCropNRotateModel(@Nullable CropNRotateModel model) {
        return model != null &&
                (UtilsCommon.isEqual(model.uriPair.source.getUri(), mCropNRotateModel.uriPair.source.getUri())
                        || (model.uriPair.cache != null && mCropNRotateModel.uriPair.cache != null
                        && UtilsCommon.isEqual(model.uriPair.cache, mCropNRotateModel.uriPair.cache))
                        || (model.uriPair.remote != null && mCropNRotateModel.uriPair.remote != null
                        && UtilsCommon.isEqual(model.uriPair.remote.getUri(), mCropNRotateModel.uriPair.remote.getUri())));
    }

    @Override
    public String toString() {
        // Prints the mask URL, or "null" when there is no mask, followed by the edited URL.
        return (mMask != null ? mMask.url : null) + " - " + mEditedMaskUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must stay in step with the Parcel constructor below.
        dest.writeString(mEditedMaskUrl);
        dest.writeParcelable(mMask, flags);
        dest.writeParcelable(mCropNRotateModel, flags);
    }

    public EditableMask(Parcel in, ClassLoader loader) {
        this.mEditedMaskUrl = in.readString();
        this.mMask = in.readParcelable(loader);
        this.mCropNRotateModel = in.readParcelable(loader);
    }

    public static final ClassLoaderCreator<EditableMask> CREATOR = new ClassLoaderCreator<EditableMask>() {
        @Override
        public EditableMask createFromParcel(Parcel source, ClassLoader loader) {
            return new EditableMask(source, loader);
        }

        @Override
        public EditableMask createFromParcel(Parcel source) {
            // Delegates with a null class loader.
            return createFromParcel(source, null);
        }

        @Override
        public EditableMask[] newArray(int size) {
            return new EditableMask[size];
        }
    };
}
