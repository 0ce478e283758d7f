/*
 * Copies the @State field mNextAdOnResult of a DollLayoutsFragment into and out of a Bundle under
 * the key "mNextAdOnResult", so the flag survives the fragment being recreated. save and restore
 * must keep using the same key string.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class DollLayoutsFragment$$StateSaver<T extends DollLayoutsFragment> extends Injector.Object<T> {

    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.doll.DollLayoutsFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        target.mNextAdOnResult = HELPER.getBoolean(state, "mNextAdOnResult");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putBoolean(state, "mNextAdOnResult", target.mNextAdOnResult);
    }
}
