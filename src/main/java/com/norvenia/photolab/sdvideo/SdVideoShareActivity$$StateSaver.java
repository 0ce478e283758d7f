/*
 * Copies the six @State fields of SdVideoShareActivity into a Bundle in save and reads them back
 * in restore. Each method first calls the BaseActivity saver so that inherited fields are handled
 * too. Both methods use the same string keys, so a key renamed in one must be renamed in the
 * other.
 */
package com.norvenia.photolab.sdvideo;

import android.os.Bundle;

public class SdVideoShareActivity$$StateSaver<T extends com.norvenia.photolab.sdvideo.SdVideoShareActivity> extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {
  private static final java.util.HashMap<String, com.evernote.android.state.Bundler<?>> BUNDLERS = new java.util.HashMap<String, com.evernote.android.state.Bundler<?>>();
  /**
   * HELPER is built with this class's name and the empty BUNDLERS map, because every field here is
   * a Parcelable, a double or a String, and InjectionHelper has put and get methods for those
   * types.
   */
  private static final com.evernote.android.state.InjectionHelper HELPER = new com.evernote.android.state.InjectionHelper("com.norvenia.photolab.sdvideo.SdVideoShareActivity$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle savedInstanceState) {
    super.restore(target, savedInstanceState);
    target.mDownloadedUri = HELPER.getParcelable(savedInstanceState, "mDownloadedUri");
    target.mInputSessionId = HELPER.getDouble(savedInstanceState, "mInputSessionId");
    target.mLocalShareUri = HELPER.getParcelable(savedInstanceState, "mLocalShareUri");
    target.mLocalVideoId = HELPER.getString(savedInstanceState, "mLocalVideoId");
    target.mProcessingResult = HELPER.getParcelable(savedInstanceState, "mProcessingResult");
    target.mSessionId = HELPER.getDouble(savedInstanceState, "mSessionId");
  }

  @Override
  public void save(T target, Bundle outState) {
    super.save(target, outState);
    HELPER.putParcelable(outState, "mDownloadedUri", target.mDownloadedUri);
    HELPER.putDouble(outState, "mInputSessionId", target.mInputSessionId);
    HELPER.putParcelable(outState, "mLocalShareUri", target.mLocalShareUri);
    HELPER.putString(outState, "mLocalVideoId", target.mLocalVideoId);
    HELPER.putParcelable(outState, "mProcessingResult", target.mProcessingResult);
    HELPER.putDouble(outState, "mSessionId", target.mSessionId);
  }
}
