/*
 * Writes the five @State fields of ShareDrawTransitionFragment, or a subclass, into a Bundle, and
 * reads them back, through the Evernote state library's InjectionHelper. Each field is stored
 * under its own field name. Every field here is an int, String or Parcelable that the helper
 * stores directly, so the BUNDLERS map stays empty.
 */
package com.norvenia.photolab.draw;

import android.net.Uri;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.stickers.controls.ClipPainter;

import java.util.HashMap;

public class ShareDrawTransitionFragment$$StateSaver<T extends ShareDrawTransitionFragment>
  extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS;
  private static final InjectionHelper HELPER;
  
  static {
    BUNDLERS = new HashMap<>();
    HELPER = new InjectionHelper("com.norvenia.photolab.draw.ShareDrawTransitionFragment$$StateSaver", BUNDLERS);
  }
  
  @Override
  public void restore(T fragment, Bundle bundle) {
    // Restore must read exactly the keys that save writes. Renaming a field or key means changing
    // both methods, or the value silently comes back as the default.
    fragment.mDebugVariant = HELPER.getInt(bundle, "mDebugVariant");
    // Parcelable values come back untyped and are cast to each field's declared type.
    fragment.mDownloadedUri = ((Uri)HELPER.getParcelable(bundle, "mDownloadedUri"));
    fragment.mPainter = ((ClipPainter)HELPER.getParcelable(bundle, "mPainter"));
    fragment.mResultDraw = ((ResultDraw)HELPER.getParcelable(bundle, "mResultDraw"));
    fragment.mSavedVideoUriString = HELPER.getString(bundle, "mSavedVideoUriString");
  }
  
  @Override
  public void save(T fragment, Bundle bundle) {
    HELPER.putInt(bundle, "mDebugVariant", fragment.mDebugVariant);
    HELPER.putParcelable(bundle, "mDownloadedUri", fragment.mDownloadedUri);
    HELPER.putParcelable(bundle, "mPainter", fragment.mPainter);
    HELPER.putParcelable(bundle, "mResultDraw", fragment.mResultDraw);
    HELPER.putString(bundle, "mSavedVideoUriString", fragment.mSavedVideoUriString);
  }
}
