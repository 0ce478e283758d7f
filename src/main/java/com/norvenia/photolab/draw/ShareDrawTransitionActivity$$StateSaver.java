/*
 * Copies the activity's @State fields into a saved-state Bundle and back, using the
 * com.evernote.android.state InjectionHelper. save lets the parent BaseActivity saver write its
 * fields first, then writes seven fields of its own, each under a key equal to the field name.
 * restore reads the same keys after the parent has restored its fields. The keys and types in save
 * and restore must match pair by pair, so renaming or retyping a field means changing both
 * methods.
 */
package com.norvenia.photolab.draw;

import android.os.Bundle;

public class ShareDrawTransitionActivity$$StateSaver<T extends com.norvenia.photolab.draw.ShareDrawTransitionActivity> extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {
  /**
   * This map of custom bundlers is empty, so every field below goes through HELPER's built-in
   * typed getters and putters.
   */
  private static final java.util.HashMap<String, com.evernote.android.state.Bundler<?>> BUNDLERS = new java.util.HashMap<String, com.evernote.android.state.Bundler<?>>();
  private static final com.evernote.android.state.InjectionHelper HELPER = new com.evernote.android.state.InjectionHelper("com.norvenia.photolab.draw.ShareDrawTransitionActivity$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    super.restore(target, state);
    target.mCollageExtras = HELPER.<android.os.Bundle>getBundle(state, "mCollageExtras");
    target.mDownloadedUri = HELPER.<android.net.Uri>getParcelable(state, "mDownloadedUri");
    target.mFrom = HELPER.getString(state, "mFrom");
    target.mInputSessionId = HELPER.getDouble(state, "mInputSessionId");
    target.mProcessingResult = HELPER.<com.norvenia.photolab.events.ProcessingResultEvent>getParcelable(state, "mProcessingResult");
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    target.mTemplate = HELPER.<com.norvenia.photolab.models.TemplateModel>getParcelable(state, "mTemplate");
  }

  @Override
  public void save(T target, Bundle state) {
    // The parent's fields are written first, so one Bundle holds both the base-class state and
    // this activity's state.
    super.save(target, state);
    HELPER.putBundle(state, "mCollageExtras", target.mCollageExtras);
    HELPER.putParcelable(state, "mDownloadedUri", target.mDownloadedUri);
    HELPER.putString(state, "mFrom", target.mFrom);
    HELPER.putDouble(state, "mInputSessionId", target.mInputSessionId);
    HELPER.putParcelable(state, "mProcessingResult", target.mProcessingResult);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
  }
}
