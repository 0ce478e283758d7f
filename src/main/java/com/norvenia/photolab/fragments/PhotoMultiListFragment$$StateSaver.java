/*
 * Copies the two @State fields of PhotoMultiListFragment into a Bundle and back. save writes
 * mIsPostprocessing as a boolean and mPendingPhotoSelectedEvents as a Serializable, each under its
 * own field name, and restore reads the same keys into the target. Both go through one static
 * InjectionHelper whose bundler map is never filled here.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class PhotoMultiListFragment$$StateSaver<T extends PhotoMultiListFragment> extends Injector.Object<T> {

    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PhotoMultiListFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle savedState) {
        target.mIsPostprocessing = HELPER.getBoolean(savedState, "mIsPostprocessing");
        // Unchecked cast: whatever Serializable is stored under this key is assigned to the map
        // field.
        target.mPendingPhotoSelectedEvents = (HashMap) HELPER.getSerializable(savedState, "mPendingPhotoSelectedEvents");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putBoolean(state, "mIsPostprocessing", target.mIsPostprocessing);
        HELPER.putSerializable(state, "mPendingPhotoSelectedEvents", target.mPendingPhotoSelectedEvents);
    }

}
