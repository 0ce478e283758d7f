/*
 * Copies the fragment's session id and template into a Bundle and back under fixed string keys, so
 * both survive the fragment being recreated. Save and restore must keep matching keys and value
 * types.
 */
package com.norvenia.camera.fragment;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class CameraPhotoChooserFragment$$StateSaver<T extends com.norvenia.camera.fragment.CameraPhotoChooserFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.camera.fragment.CameraPhotoChooserFragment$$StateSaver", BUNDLERS);

  /**
   * Reads the bundle filled by save; each key here must stay equal to its counterpart in save, or
   * the value is not found.
   */
  @Override
  public void restore(T target, Bundle state) {
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
  }
}
