/*
 * Saves and restores the hand-tutorial flag of NeuroPortraitLayoutViewFragment through the
 * Android-State injector. The flag is stored as a boolean in the state Bundle under the key
 * "mHandTutorialShowed", and save and restore must use the same key string for the value to come
 * back.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class NeuroPortraitLayoutViewFragment$$StateSaver<T extends NeuroPortraitLayoutViewFragment> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        target.mHandTutorialShowed = HELPER.getBoolean(state, "mHandTutorialShowed");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putBoolean(state, "mHandTutorialShowed", target.mHandTutorialShowed);
    }
}
