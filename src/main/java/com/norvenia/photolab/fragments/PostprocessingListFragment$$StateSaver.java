/*
 * Copies the fragment's three @State fields into a Bundle on save and reads them back on restore
 * through the android-state InjectionHelper, using each field's own name as its Bundle key.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;

import java.util.HashMap;

public class PostprocessingListFragment$$StateSaver<T extends PostprocessingListFragment> extends Injector.Object<T> {
  /**
   * Registry of custom bundlers handed to HELPER; nothing is added to it, since a boolean and two
   * parcelables need no custom bundler.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PostprocessingListFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    target.mFirstOnGlobalLayoutCalled = HELPER.getBoolean(state, "mFirstOnGlobalLayoutCalled");
    // Parcelable reads come back untyped, so each is cast to the field's type; save and restore
    // must use identical key strings for a value to come back.
    target.mPostprocessingKind = (Postprocessing.Kind)HELPER.getParcelable(state, "mPostprocessingKind");
    target.mResultInfo = (ResultInfo)HELPER.getParcelable(state, "mResultInfo");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "mFirstOnGlobalLayoutCalled", target.mFirstOnGlobalLayoutCalled);
    HELPER.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
    HELPER.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
