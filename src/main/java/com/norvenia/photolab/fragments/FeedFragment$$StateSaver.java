/*
 * Copies FeedFragment's three @State fields into a Bundle and back under their own field names.
 * This lets the feed mode and the celebrity settings survive fragment recreation. save and restore
 * must use the same keys.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class FeedFragment$$StateSaver<T extends com.norvenia.photolab.fragments.FeedFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();


  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.FeedFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    target.mCelebQuery = HELPER.getString(state, "mCelebQuery");
    // The mode travels as a Parcelable because FeedMode implements Parcelable and writes only its
    // ordinal.
    target.mFeedMode = (FeedFragment.FeedMode) HELPER.getParcelable(state, "mFeedMode");
    target.mIsCelebMode = (boolean) HELPER.getBoolean(state, "mIsCelebMode");
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putString(state, "mCelebQuery", target.mCelebQuery);
    HELPER.putParcelable(state, "mFeedMode", target.mFeedMode);
    HELPER.putBoolean(state, "mIsCelebMode", target.mIsCelebMode);
  }
}
