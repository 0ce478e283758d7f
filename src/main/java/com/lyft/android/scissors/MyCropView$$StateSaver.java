/*
 * Saves and restores MyCropView's annotated angle, flip and uri fields in a Bundle, using the
 * StateSaver library's injection helper. The superclass state is nested inside the same Bundle.
 * Restore reads the fields with the same keys that save writes, then unwraps the parent state.
 */
package com.lyft.android.scissors;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class MyCropView$$StateSaver<T extends MyCropView> extends Injector.View<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = (HashMap)new HashMap();;
  private static final InjectionHelper HELPER = new InjectionHelper("com.lyft.android.scissors.MyCropView$$StateSaver", BUNDLERS);

  @Override
  public Parcelable restore(T target, Parcelable state) {
    Bundle bundle = (Bundle)state;
    target.angle = HELPER.getInt(bundle, "angle");
    target.flip = HELPER.getInt(bundle, "flip");
    target.uri = (Uri) HELPER.getParcelable(bundle, "uri");
    // Returns the nested superclass state so that the caller can pass it on to the view's own
    // restore.
    return HELPER.getParent(bundle);
  }

  @Override
  public Parcelable save(T target, Parcelable state) {
    // The parent state is wrapped first, and the three fields are then added to that same Bundle.
    Bundle bundle = HELPER.putParent(state);
    HELPER.putInt(bundle, "angle", target.angle);
    HELPER.putInt(bundle, "flip", target.flip);
    HELPER.putParcelable(bundle, "uri", target.uri);
    return bundle;
  }
}
