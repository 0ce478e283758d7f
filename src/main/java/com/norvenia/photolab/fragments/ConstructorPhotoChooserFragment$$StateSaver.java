/*
 * Saves and restores the three @State fields of ConstructorPhotoChooserFragment in a Bundle
 * through the state library's InjectionHelper, with each field's name as its key so save and
 * restore stay in step.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class ConstructorPhotoChooserFragment$$StateSaver<T extends ConstructorPhotoChooserFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment$$StateSaver",BUNDLERS);

  /**
   * Overwrites the fields with the bundle values; the keys must match those written in save.
   */
  @Override
  public void restore(T target, Bundle state) {
    target.mHiRes=HELPER.getBoolean(state, "mHiRes");
    target.mSessionId=HELPER.getDouble(state, "mSessionId");
    target.mTemplate=HELPER.getParcelable(state, "mTemplate");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "mHiRes", target.mHiRes);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
  }
}
