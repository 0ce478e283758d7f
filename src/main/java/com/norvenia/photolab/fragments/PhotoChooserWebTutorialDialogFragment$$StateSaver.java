/*
 * Copies the fragment's only @State field, mDontShowAgain, into a Bundle when state is saved and
 * back into the fragment on restore, using the state library's InjectionHelper with an empty
 * bundler map.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class PhotoChooserWebTutorialDialogFragment$$StateSaver<T extends PhotoChooserWebTutorialDialogFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER = new InjectionHelper(PhotoChooserWebTutorialDialogFragment$$StateSaver.class.getName(), BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // The key must match the one in save, or a restored fragment silently gets the default false.
    target.mDontShowAgain = HELPER.getBoolean(state, "mDontShowAgain");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "mDontShowAgain", target.mDontShowAgain);
  }
}
