/*
 * Saves ProfileTabsFragment's tab state into a Bundle and restores it, each value under a key
 * equal to its field name. The state is the Parcelable feed mode, whether feed mode is enabled,
 * the last tab position and the tracked tab position.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ProfileTabsFragment$$StateSaver<T extends ProfileTabsFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ProfileTabsFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle source) {
    target.mFeedMode = HELPER.getParcelable(source, "mFeedMode");
    target.mFeedModeEnabled = HELPER.getBoolean(source, "mFeedModeEnabled");
    target.mLastTabPosition = HELPER.getInt(source, "mLastTabPosition");
    // mTrackTabPosition is a boxed Integer, so it goes through the boxed helpers rather than
    // getInt and putInt like the primitive mLastTabPosition.
    target.mTrackTabPosition = HELPER.getBoxedInt(source, "mTrackTabPosition");
  }

  @Override
  public void save(T source, Bundle target) {
    HELPER.putParcelable(target, "mFeedMode", source.mFeedMode);
    HELPER.putBoolean(target, "mFeedModeEnabled", source.mFeedModeEnabled);
    HELPER.putInt(target, "mLastTabPosition", source.mLastTabPosition);
    HELPER.putBoxedInt(target, "mTrackTabPosition", source.mTrackTabPosition);
  }
}
