/*
 * Saves the constructor screen's @State fields into a Bundle and reads them back, so its variants,
 * step indices, pending postprocessing result and flags survive recreation. Both save and restore
 * first call the BaseActivity saver for inherited fields and then write or read one key per field,
 * named after the field. The key lists in the two methods must match: a field written under one
 * key and read under another would not be restored.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;

import java.util.HashMap;

public class ConstructorActivity$$StateSaver<T extends ConstructorActivity> extends BaseActivity$$StateSaver<T> {
    /**
     * Static and shared by all instances. It is empty here, so no field uses a custom Bundler, and
     * the map is handed to HELPER together with this class's name.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper(
            "com.norvenia.photolab.activities.ConstructorActivity$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // The parent saver runs first, in the same order save uses, so inherited fields are
        // handled before the subclass reads its own keys.
        super.restore(target, state);
        target.mActiveIndex = HELPER.getInt(state, "mActiveIndex");
        target.mActiveVariantIndex = HELPER.getInt(state, "mActiveVariantIndex");
        target.mEditMaskResultEvent = ((ProcessingResultEvent) HELPER.getParcelable(state, "mEditMaskResultEvent"));
        target.mEditStepPhotosIndex = HELPER.getInt(state, "mEditStepPhotosIndex");
        target.mIsEdit = HELPER.getBoolean(state, "mIsEdit");
        target.mLastPostprocessingTemplateLegacyId = HELPER.getString(state, "mLastPostprocessingTemplateLegacyId");
        target.mReturnPostprocessingKind = ((Postprocessing.Kind) HELPER.getParcelable(state, "mReturnPostprocessingKind"));
        target.mReturnResultInfo = ((ResultInfo) HELPER.getParcelable(state, "mReturnResultInfo"));
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mStartPostprocessingForResult = HELPER.getBoolean(state, "mStartPostprocessingForResult");
        target.mTargetIndex = HELPER.getInt(state, "mTargetIndex");
        target.mVariantTutorialShowed = HELPER.getBoolean(state, "mVariantTutorialShowed");
        // mVariants goes through a Parcelable list, so each ConstructorModel is parcelled with it,
        // and the list read back here replaces the field.
        target.mVariants = HELPER.getParcelableArrayList(state, "mVariants");
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putInt(state, "mActiveIndex", target.mActiveIndex);
        HELPER.putInt(state, "mActiveVariantIndex", target.mActiveVariantIndex);
        HELPER.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent);
        HELPER.putInt(state, "mEditStepPhotosIndex", target.mEditStepPhotosIndex);
        HELPER.putBoolean(state, "mIsEdit", target.mIsEdit);
        HELPER.putString(state, "mLastPostprocessingTemplateLegacyId", target.mLastPostprocessingTemplateLegacyId);
        HELPER.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind);
        HELPER.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putBoolean(state, "mStartPostprocessingForResult", target.mStartPostprocessingForResult);
        HELPER.putInt(state, "mTargetIndex", target.mTargetIndex);
        HELPER.putBoolean(state, "mVariantTutorialShowed", target.mVariantTutorialShowed);
        HELPER.putParcelableArrayList(state, "mVariants", target.mVariants);
    }
}
