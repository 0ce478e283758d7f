/*
 * Saves and restores the fragment's @State field mResultInfo through a Bundle, writing it as a
 * Parcelable under the key "mResultInfo" in save and reading it back from the same key in restore,
 * so the fragment's last shown result survives recreation.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.ResultInfo;

import java.util.HashMap;

public class PostprocessingViewFragment$$StateSaver<T extends com.norvenia.photolab.fragments.PostprocessingViewFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PostprocessingViewFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    target.mResultInfo = (ResultInfo) HELPER.getParcelable(state, "mResultInfo");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
