/*
 * Saves and restores the fragment's two @State fields, activeIndex and mShowFabImmediately, in a
 * Bundle through a shared InjectionHelper, using each field's name as its key. save and restore
 * must use the same key strings, or a value is lost across recreation.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class CropNRotateFragment$$StateSaver<T extends com.norvenia.photolab.fragments.CropNRotateFragment> extends Injector.Object<T> {
    /**
     * No field needs a custom Bundler, so this map stays empty.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.CropNRotateFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle source) {
        target.activeIndex = HELPER.getInt(source, "activeIndex");
        target.mShowFabImmediately = HELPER.getBoolean(source, "mShowFabImmediately");
    }

    @Override
    public void save(T source, Bundle target) {
        HELPER.putInt(target, "activeIndex", source.activeIndex);
        HELPER.putBoolean(target, "mShowFabImmediately", source.mShowFabImmediately);
    }
}
