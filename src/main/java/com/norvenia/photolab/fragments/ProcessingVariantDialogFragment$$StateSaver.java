/*
 * Copies the fragment's three @State fields into a Bundle and back, keyed by their field names, so
 * the built variant steps, the multi-step flag and the masks survive recreation. save writes
 * mIsMulti, mMasks and mVariantSteps, and restore reads them back under the same keys. A key
 * renamed in only one of the two methods loses that value on restore.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ProcessingVariantDialogFragment$$StateSaver<T extends ProcessingVariantDialogFragment> extends Injector.Object<T> {

    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.ProcessingVariantDialogFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle source) {
        target.mIsMulti = HELPER.getBoolean(source, "mIsMulti");
        target.mMasks = HELPER.getParcelableArrayList(source, "mMasks");
        target.mVariantSteps = HELPER.getParcelableArrayList(source, "mVariantSteps");
    }

    @Override
    public void save(T target, Bundle destination) {
        HELPER.putBoolean(destination, "mIsMulti", target.mIsMulti);
        HELPER.putParcelableArrayList(destination, "mMasks", target.mMasks);
        HELPER.putParcelableArrayList(destination, "mVariantSteps", target.mVariantSteps);
    }
}
