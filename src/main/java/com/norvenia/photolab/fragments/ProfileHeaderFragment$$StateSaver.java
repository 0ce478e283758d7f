/*
 * Copies ProfileHeaderFragment's mPendingFollow flag into a Bundle on save, and back on restore,
 * under the key "mPendingFollow", through InjectionHelper. BUNDLERS is never filled here, because
 * a plain boolean needs no custom Bundler.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ProfileHeaderFragment$$StateSaver<T extends ProfileHeaderFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ProfileHeaderFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle source) {
    target.mPendingFollow = HELPER.getBoolean(source, "mPendingFollow");
  }

  @Override
  public void save(T source, Bundle target) {
    HELPER.putBoolean(target, "mPendingFollow", source.mPendingFollow);
  }
}
