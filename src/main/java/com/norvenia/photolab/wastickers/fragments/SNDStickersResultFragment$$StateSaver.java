/*
 * Saves and restores the two analytics-tracking flags of SNDStickersResultFragment to and from a
 * Bundle through the Evernote state library's InjectionHelper, each under a key equal to its field
 * name. save() and restore() must use the same keys for a flag to survive the fragment being
 * recreated.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class SNDStickersResultFragment$$StateSaver<T extends SNDStickersResultFragment> extends Injector.Object<T> {
private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment$$StateSaver", BUNDLERS);
@Override @SuppressWarnings("unchecked")
public void restore(T target, Bundle state) {
    // Keys here mirror the ones written in save(); renaming either side breaks the pairing for
    // that flag.
    target.mTrackedPromoStickersTabViews = HELPER.getBoolean(state, "mTrackedPromoStickersTabViews");
    target.mTrackedUsersStickersTabViews = HELPER.getBoolean(state, "mTrackedUsersStickersTabViews");
}

@Override @SuppressWarnings("unchecked")
public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "mTrackedPromoStickersTabViews", target.mTrackedPromoStickersTabViews);
    HELPER.putBoolean(state, "mTrackedUsersStickersTabViews", target.mTrackedUsersStickersTabViews);
}

}
