/*
 * Saves and restores the single @State field of SearchFragment, mLastTrimmedText, through a Bundle
 * under a key of the same name, using the library's InjectionHelper. save writes the fragment's
 * current value, and restore reads that string back and assigns it straight into the field.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class SearchFragment$$StateSaver<T extends com.norvenia.photolab.fragments.SearchFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.SearchFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    target.mLastTrimmedText = (java.lang.String) HELPER.getString(state, "mLastTrimmedText");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putString(state, "mLastTrimmedText", target.mLastTrimmedText);
  }
}
