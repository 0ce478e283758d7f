/*
 * Saves and restores DollActivity's mNextAdOnResult flag in a Bundle under the key
 * "mNextAdOnResult", on top of the BaseActivity saver it extends.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

public class DollActivity$$StateSaver<T extends com.norvenia.photolab.doll.DollActivity > extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T>  {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final InjectionHelper HELPER;

  static {
    HELPER = new InjectionHelper("com.norvenia.photolab.doll.DollActivity$$StateSaver", BUNDLERS);
  }

  @Override
  public void save(T target, Bundle state) {
    // The parent saver writes first and restore reads in the same order; both levels share one
    // Bundle, so their keys must not clash.
    super.save(target, state);
    HELPER.putBoolean(state, "mNextAdOnResult", target.mNextAdOnResult);
  }

  @Override
  public void restore(T target, Bundle state) {
    super.restore(target, state);
    target.mNextAdOnResult = HELPER.getBoolean(state, "mNextAdOnResult");
  }
}
