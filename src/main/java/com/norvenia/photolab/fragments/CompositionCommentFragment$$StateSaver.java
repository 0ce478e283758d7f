/*
 * Saves and restores the comment fragment's @State fields to and from a Bundle, using each field's
 * name as its key, so the selection, reply target and deep-link mode survive recreation. Only
 * booleans, ints and strings are involved, each handled by the matching typed helper call.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class CompositionCommentFragment$$StateSaver<T extends CompositionCommentFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper is keyed by this class's name and holds the bundler map, which stays empty since
   * every field uses a built-in type.
   */
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.CompositionCommentFragment$$StateSaver", BUNDLERS);
  @Override
  public void restore(T target, Bundle state) {
    // Keys must match those written in save exactly; renaming a field in one method but not the
    // other loses that value after recreation.
    target.mIsSelectedDescription = HELPER.getBoolean(state, "mIsSelectedDescription");
    target.mParentCommentId = HELPER.getInt(state, "mParentCommentId");
    target.mParentLink = HELPER.getString(state, "mParentLink");
    target.mSelectedCommentId = HELPER.getInt(state, "mSelectedCommentId");
    target.mSelectedCommentText = HELPER.getString(state, "mSelectedCommentText");
    target.mSelectedCommentUserId = HELPER.getInt(state, "mSelectedCommentUserId");
    target.mShowDeeplinkCommentOnly = HELPER.getBoolean(state, "mShowDeeplinkCommentOnly");
  }

  @Override
  public void save(T target, android.os.Bundle state) {
    // Fields such as commentPosted, loadingMore and deeplinkComment are not saved and start from
    // their initial values after recreation.
    HELPER.putBoolean(state, "mIsSelectedDescription", target.mIsSelectedDescription);
    HELPER.putInt(state, "mParentCommentId", target.mParentCommentId);
    HELPER.putString(state, "mParentLink", target.mParentLink);
    HELPER.putInt(state, "mSelectedCommentId", target.mSelectedCommentId);
    HELPER.putString(state, "mSelectedCommentText", target.mSelectedCommentText);
    HELPER.putInt(state, "mSelectedCommentUserId", target.mSelectedCommentUserId);
    HELPER.putBoolean(state, "mShowDeeplinkCommentOnly", target.mShowDeeplinkCommentOnly);
  }
}
