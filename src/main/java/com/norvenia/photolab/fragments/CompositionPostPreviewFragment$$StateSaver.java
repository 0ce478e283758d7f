/*
 * Writes the preview fragment's volume into a Bundle under the key "mVolume" and reads it back on
 * restore through a shared helper; save and restore must use the same key.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class CompositionPostPreviewFragment$$StateSaver<T extends CompositionPostPreviewFragment> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.CompositionPostPreviewFragment$$StateSaver", BUNDLERS);

     @Override public void restore(T t, Bundle bundle) {
        t.mVolume = HELPER.getFloat(bundle, "mVolume");
    }

     @Override public void save(T t, Bundle bundle) {
        HELPER.putFloat(bundle, "mVolume", t.mVolume);
    }
}
