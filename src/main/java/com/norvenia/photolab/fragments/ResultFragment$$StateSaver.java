/*
 * Copies the three @State fields of a ResultFragment into a Bundle and back, using the same string
 * key for each field on save and restore. The shared helper is built with this class's name and an
 * empty bundler map, so each field goes through the helper's serializable, boolean or float
 * accessors.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

/**
 * The type bound lets this injector fill the same fields on any subclass of ResultFragment.
 */
public class ResultFragment$$StateSaver<T extends ResultFragment> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ResultFragment$$StateSaver", BUNDLERS);

    @Override
    public void save(T target, Bundle state) {
        HELPER.putSerializable(state, "mHasPostprocessingMap", target.mHasPostprocessingMap);
        HELPER.putBoolean(state, "mResultScreenShown", target.mResultScreenShown);
        HELPER.putFloat(state, "mVolume", target.mVolume);
    }

    @Override
    public void restore(T target, Bundle state) {
        target.mHasPostprocessingMap = HELPER.getSerializable(state, "mHasPostprocessingMap");
        target.mResultScreenShown = HELPER.getBoolean(state, "mResultScreenShown");
        target.mVolume = HELPER.getFloat(state, "mVolume");
    }
}
