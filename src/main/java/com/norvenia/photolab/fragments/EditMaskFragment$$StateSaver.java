/*
 * Copies the fragment's seven @State fields into a Bundle and back through the android-state
 * InjectionHelper, using each field's own name as its key. Keys and value types in save and
 * restore must match pair by pair, because restore reads back exactly what save wrote. The
 * BUNDLERS map gets no entries here, so no field goes through a custom Bundler.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class EditMaskFragment$$StateSaver<T extends EditMaskFragment> extends Injector.Object<T> {

    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.EditMaskFragment$$StateSaver", BUNDLERS);

    /**
     * Every listed field is assigned from the bundle, so the fragment's initial values, such as
     * the 50 dp radii, hold only until a restore.
     */
    @Override
    public void restore(T target, Bundle source) {
        target.mActiveIndex = HELPER.getInt(source, "mActiveIndex");
        target.mBrushRadius = HELPER.getFloat(source, "mBrushRadius");
        target.mEditableMasks = HELPER.getParcelableArrayList(source, "mEditableMasks");
        target.mEraseRadius = HELPER.getFloat(source, "mEraseRadius");
        target.mInEraseMode = HELPER.getBoolean(source, "mInEraseMode");
        target.mInShowTile = HELPER.getBoolean(source, "mInShowTile");
        target.mMaskPainters = HELPER.getParcelableArrayList(source, "mMaskPainters");
    }

    @Override
    public void save(T target, Bundle outState) {
        HELPER.putInt(outState, "mActiveIndex", target.mActiveIndex);
        HELPER.putFloat(outState, "mBrushRadius", target.mBrushRadius);
        HELPER.putParcelableArrayList(outState, "mEditableMasks", target.mEditableMasks);
        HELPER.putFloat(outState, "mEraseRadius", target.mEraseRadius);
        HELPER.putBoolean(outState, "mInEraseMode", target.mInEraseMode);
        HELPER.putBoolean(outState, "mInShowTile", target.mInShowTile);
        HELPER.putParcelableArrayList(outState, "mMaskPainters", target.mMaskPainters);
    }

}
