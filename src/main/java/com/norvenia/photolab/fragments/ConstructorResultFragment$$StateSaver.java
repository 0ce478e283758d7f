/*
 * Saves seven int and boolean fields of the fragment into a Bundle and reads them back under the
 * same string keys. The parent saver handles the fields the fragment inherits, and it runs first
 * in both save and restore. A restored fragment therefore gets back the values it held when it was
 * saved.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

public class ConstructorResultFragment$$StateSaver<T extends ConstructorResultFragment> extends ResultFragment$$StateSaver<T>  {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * The helper reads and writes bundle entries by key. The bundler map is never filled here
   * because every field handled is a primitive int or boolean.
   */
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ConstructorResultFragment$$StateSaver", BUNDLERS);
  
  @Override public void restore(T target, Bundle state) {
    // The parent call restores fields declared higher in the hierarchy before this class's own
    // fields are set.
    super.restore(target, state);
    target.mActiveIndex = HELPER.getInt(state, "mActiveIndex");
    target.mAnalyticsLastResultShownIndex = HELPER.getInt(state, "mAnalyticsLastResultShownIndex");
    target.mHasTexts = HELPER.getBoolean(state, "mHasTexts");
    target.mInAddText = HELPER.getBoolean(state, "mInAddText");
    target.mInEditTexts = HELPER.getBoolean(state, "mInEditTexts");
    target.mPendingAddText = HELPER.getBoolean(state, "mPendingAddText");
    target.mVariantIndex = HELPER.getInt(state, "mVariantIndex");
  }
  
  @Override public void save(T target, Bundle state) {
    // Every key written here must match the key read in restore, so a renamed key has to change in
    // both places.
    super.save(target, state);
    HELPER.putInt(state, "mActiveIndex", target.mActiveIndex);
    HELPER.putInt(state, "mAnalyticsLastResultShownIndex", target.mAnalyticsLastResultShownIndex);
    HELPER.putBoolean(state, "mHasTexts", target.mHasTexts);
    HELPER.putBoolean(state, "mInAddText", target.mInAddText);
    HELPER.putBoolean(state, "mInEditTexts", target.mInEditTexts);
    HELPER.putBoolean(state, "mPendingAddText", target.mPendingAddText);
    HELPER.putInt(state, "mVariantIndex", target.mVariantIndex);
  }
  
}
