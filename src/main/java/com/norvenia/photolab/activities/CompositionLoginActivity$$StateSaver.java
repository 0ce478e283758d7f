/*
 * Copies the four @State fields of a CompositionLoginActivity into a Bundle and back. Both methods
 * first let the BaseActivity saver handle inherited state. save and restore use the same string
 * keys, so renaming a key on one side means changing it on the other.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

public class CompositionLoginActivity$$StateSaver<T extends com.norvenia.photolab.activities.CompositionLoginActivity> extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.CompositionLoginActivity$$StateSaver", BUNDLERS);

    /**
     * Expects a bundle filled by save; mFrom comes back through getParcelable and a cast, so
     * restoring it depends on From's Parcelable support.
     */
    public void restore(final T target, final Bundle state) {
        super.restore(target, state);

        target.mExtraId = HELPER.getLong(state, "mExtraId");
        target.mFrom = (com.norvenia.photolab.activities.CompositionLoginActivity.From) HELPER.getParcelable(state, "mFrom");
        target.mFromMenu = HELPER.getBoolean(state, "mFromMenu");
        target.mIsMigrateIgToFb = HELPER.getBoolean(state, "mIsMigrateIgToFb");
    }

    public void save(final T target, final Bundle state) {
        super.save(target, state);

        HELPER.putLong(state, "mExtraId", target.mExtraId);
        HELPER.putParcelable(state, "mFrom", target.mFrom);
        HELPER.putBoolean(state, "mFromMenu", target.mFromMenu);
        HELPER.putBoolean(state, "mIsMigrateIgToFb", target.mIsMigrateIgToFb);
    }
}
