/*
 * Saves and restores the four @State fields of SimilarResultActivity through the state library's
 * InjectionHelper, after the BaseActivity saver handles the parent's fields. Each value is stored
 * under its own field name as the key, so save and restore must use the same keys, and the Bundler
 * map stays empty, so no custom bundlers apply.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class SimilarResultActivity$$StateSaver<T extends com.norvenia.photolab.activities.SimilarResultActivity> extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T>  {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.SimilarResultActivity$$StateSaver", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // Parent state is restored first, matching the order used in save.
    super.restore(target, state);
    target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
    target.mErrorEvent = (ProcessingErrorEvent) HELPER.getParcelable(state, "mErrorEvent");
    target.mSessionId = (double) HELPER.getDouble(state, "mSessionId");
    target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mAdType", target.mAdType);
    HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
  }
}
