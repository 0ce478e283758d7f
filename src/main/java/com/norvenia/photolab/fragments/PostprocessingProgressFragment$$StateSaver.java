/*
 * Saves and restores the progress fragment's mProgressEvent in a Bundle through the Android-State
 * InjectionHelper. The event is stored as a Parcelable under the key "mProgressEvent", and these
 * keys must match in save and restore.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.events.ProcessingProgressEvent;

import java.util.HashMap;

public class PostprocessingProgressFragment$$StateSaver<T extends PostprocessingProgressFragment> extends Injector.Object<T>  {
  private static final InjectionHelper HELPER;
  
  private static final HashMap<String, Bundler<?>> BUNDLERS;
  
  public void restore(T target, Bundle state) {
    target.mProgressEvent = (ProcessingProgressEvent) HELPER.getParcelable(state, "mProgressEvent");
  }
  
  public void save(T target, Bundle state) {
    HELPER.putParcelable(state, "mProgressEvent", target.mProgressEvent);
  }
  
  static {
    // No custom bundlers are registered, so the map stays empty. The static block fills HELPER
    // before any save or restore call can use it.
    BUNDLERS = new HashMap<>();
    HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PostprocessingProgressFragment$$StateSaver", BUNDLERS);
  }
}
