/*
 * Copies the fragment's trackLoginSkip flag into a Bundle on save and reads it back on restore,
 * both through one shared InjectionHelper. The value only survives recreation because save and
 * restore use the same "trackLoginSkip" key.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ProfileFragment$$StateSaver<T extends ProfileFragment>
        extends Injector.Object<T> {

    private static final HashMap<String, Bundler<?>> BUNDLERS =
            new HashMap<String, Bundler<?>>();

    private static final InjectionHelper HELPER =
            new InjectionHelper("com.norvenia.photolab.fragments.ProfileFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {

        target.trackLoginSkip = HELPER.getBoolean(state, "trackLoginSkip");
    }

    @Override
    public void save(T target, Bundle state) {

        HELPER.putBoolean(state, "trackLoginSkip", target.trackLoginSkip);
    }

}
