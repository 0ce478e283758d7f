/*
 * Copies the persisted fields of an EditMaskActivity to and from a Bundle, storing each field
 * under a key equal to its own name. save and restore first delegate to the BaseActivity saver, so
 * the parent's fields travel in the same Bundle, and then handle this class's fields. The two
 * methods must keep the same keys and matching put/get types. If they drift apart, restored values
 * come back as defaults or fail their casts.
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

public class EditMaskActivity$$StateSaver<T extends com.norvenia.photolab.activities.EditMaskActivity> extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {

  /**
   * No custom bundlers are registered, so this map stays empty and every field goes through the
   * helper's own typed Bundle accessors.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER =
      new InjectionHelper("com.norvenia.photolab.activities.EditMaskActivity$$StateSaver", BUNDLERS);

  public EditMaskActivity$$StateSaver() {
  }

  @Override
  public void restore(T target, Bundle state) {
        super.restore(target, state);

        target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
        target.mAnyProcessingResult = HELPER.getBoolean(state, "mAnyProcessingResult");
        target.mCollageBundle = HELPER.getBundle(state, "mCollageBundle");
        target.mLastEvent = (ProcessingResultEvent) HELPER.getParcelable(state, "mLastEvent");
        target.mLastPosition = (ResultInfo.PostprocessingPosition) HELPER.getParcelable(state, "mLastPosition");
        target.mNeedShowResult = HELPER.getBoolean(state, "mNeedShowResult");
        target.mOnlyReturnEditMasks = HELPER.getParcelableArrayList(state, "mOnlyReturnEditMasks");
        target.mPosteffectIsApplied = HELPER.getBoolean(state, "mPosteffectIsApplied");
        target.mPostprocessingKind = (Postprocessing.Kind) HELPER.getParcelable(state, "mPostprocessingKind");
        // The map is stored as a Serializable, so each ProcessingResultEvent inside it goes
        // through Java serialization. The unchecked cast relies on save having written this same
        // map type under this key.
        target.mPostprocessingResults = (HashMap<String, ProcessingResultEvent>)HELPER.getSerializable(state, "mPostprocessingResults");
        target.mProcessingProgressEvent = (ProcessingProgressEvent) HELPER.getParcelable(state, "mProcessingProgressEvent");
        target.mResultInfo = (ResultInfo) HELPER.getParcelable(state, "mResultInfo");
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mTemplateModel = (TemplateModel) HELPER.getParcelable(state, "mTemplateModel");
  }

  @Override
  public void save(T target, Bundle state) {
        super.save(target, state);

        HELPER.putParcelable(state, "mAdType", target.mAdType);
        HELPER.putBoolean(state, "mAnyProcessingResult", target.mAnyProcessingResult);
        HELPER.putBundle(state, "mCollageBundle", target.mCollageBundle);
        HELPER.putParcelable(state, "mLastEvent", target.mLastEvent);
        HELPER.putParcelable(state, "mLastPosition", target.mLastPosition);
        HELPER.putBoolean(state, "mNeedShowResult", target.mNeedShowResult);
        HELPER.putParcelableArrayList(state, "mOnlyReturnEditMasks", target.mOnlyReturnEditMasks);
        HELPER.putBoolean(state, "mPosteffectIsApplied", target.mPosteffectIsApplied);
        HELPER.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
        HELPER.putSerializable(state, "mPostprocessingResults", target.mPostprocessingResults);
        HELPER.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
        HELPER.putParcelable(state, "mResultInfo", target.mResultInfo);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putParcelable(state, "mTemplateModel", target.mTemplateModel);
  }
}
