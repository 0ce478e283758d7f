/*
 * Keeps PostprocessingActivity's @State fields across activity recreation by copying them into a
 * Bundle and back. save writes each field under a key equal to its field name, and restore reads
 * the same keys in the same order; both call the superclass first, so the parent's fields go into
 * the same Bundle before this class's own. A shared static InjectionHelper, created with this
 * class's name and the bundler map, does the typed Bundle access. Any @State field added to the
 * activity needs a matching line in both methods, under an identical key.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;

import java.util.HashMap;

public class PostprocessingActivity$$StateSaver<T extends PostprocessingActivity> extends BaseActivity$$StateSaver<T> {
    /**
     * Nothing here puts entries into this map, so every field goes through the helper's built-in
     * typed getters and putters rather than a custom bundler.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.PostprocessingActivity$$StateSaver", BUNDLERS);

    /**
     * Reads back exactly the keys that save writes. Each cast assumes the stored value has the
     * type that save put under that key, so renaming a field means changing both methods together.
     */
    @Override
    public void restore(T injectionTarget, Bundle source) {
        super.restore(injectionTarget, source);
        injectionTarget.mAdType = (AdType) HELPER.getParcelable(source, "mAdType");
        injectionTarget.mCollageBundle = HELPER.getBundle(source, "mCollageBundle");
        injectionTarget.mEditMaskResultEvent = (ProcessingResultEvent) HELPER.getParcelable(source, "mEditMaskResultEvent");
        injectionTarget.mLastEvent = (ProcessingResultEvent) HELPER.getParcelable(source, "mLastEvent");
        injectionTarget.mLastPosition = (ResultInfo.PostprocessingPosition) HELPER.getParcelable(source, "mLastPosition");
        injectionTarget.mMultiPendingPosition = (ResultInfo.PostprocessingPosition) HELPER.getParcelable(source, "mMultiPendingPosition");
        injectionTarget.mNeedShowResult = HELPER.getBoolean(source, "mNeedShowResult");
        injectionTarget.mPosteffectIsApplied = HELPER.getBoolean(source, "mPosteffectIsApplied");
        injectionTarget.mPostprocessingKind = (Postprocessing.Kind) HELPER.getParcelable(source, "mPostprocessingKind");
        // The results map comes back through Java serialization as a raw HashMap, so the generic
        // type is not checked and every stored ProcessingResultEvent must stay Serializable for
        // this to work.
        injectionTarget.mPostprocessingResults = (HashMap) HELPER.getSerializable(source, "mPostprocessingResults");
        injectionTarget.mProcessingProgressEvent = (ProcessingProgressEvent) HELPER.getParcelable(source, "mProcessingProgressEvent");
        injectionTarget.mResultInfo = (ResultInfo) HELPER.getParcelable(source, "mResultInfo");
        // mSessionId is restored so that events carrying the session id that was running before
        // recreation still pass the activity's session checks.
        injectionTarget.mSessionId = HELPER.getDouble(source, "mSessionId");
        injectionTarget.mSkipNationsWarning = HELPER.getBoolean(source, "mSkipNationsWarning");
        injectionTarget.mTemplateModel = (TemplateModel) HELPER.getParcelable(source, "mTemplateModel");
        injectionTarget.mUseCleaner = HELPER.getBoolean(source, "mUseCleaner");
    }

    /**
     * Mirrors restore key for key; the parent's fields are written first into the same destination
     * Bundle.
     */
    @Override
    public void save(T injectionTarget, Bundle destination) {
        super.save(injectionTarget, destination);
        HELPER.putParcelable(destination, "mAdType", injectionTarget.mAdType);
        HELPER.putBundle(destination, "mCollageBundle", injectionTarget.mCollageBundle);
        HELPER.putParcelable(destination, "mEditMaskResultEvent", injectionTarget.mEditMaskResultEvent);
        HELPER.putParcelable(destination, "mLastEvent", injectionTarget.mLastEvent);
        HELPER.putParcelable(destination, "mLastPosition", injectionTarget.mLastPosition);
        HELPER.putParcelable(destination, "mMultiPendingPosition", injectionTarget.mMultiPendingPosition);
        HELPER.putBoolean(destination, "mNeedShowResult", injectionTarget.mNeedShowResult);
        HELPER.putBoolean(destination, "mPosteffectIsApplied", injectionTarget.mPosteffectIsApplied);
        HELPER.putParcelable(destination, "mPostprocessingKind", injectionTarget.mPostprocessingKind);
        // Stored with putSerializable rather than as a parcelable, which is why restore reads it
        // back with getSerializable.
        HELPER.putSerializable(destination, "mPostprocessingResults", injectionTarget.mPostprocessingResults);
        HELPER.putParcelable(destination, "mProcessingProgressEvent", injectionTarget.mProcessingProgressEvent);
        HELPER.putParcelable(destination, "mResultInfo", injectionTarget.mResultInfo);
        HELPER.putDouble(destination, "mSessionId", injectionTarget.mSessionId);
        HELPER.putBoolean(destination, "mSkipNationsWarning", injectionTarget.mSkipNationsWarning);
        HELPER.putParcelable(destination, "mTemplateModel", injectionTarget.mTemplateModel);
        HELPER.putBoolean(destination, "mUseCleaner", injectionTarget.mUseCleaner);
    }
}
