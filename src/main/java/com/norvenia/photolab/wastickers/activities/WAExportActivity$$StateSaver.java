/*
 * Saves and restores the export screen's two @State fields in a Bundle, using each field's name as
 * its key. In both directions the parent saver runs first, so the base activity's fields are
 * handled before these two. The keys written by save must match the keys read by restore, or the
 * restored values would be lost.
 */
package com.norvenia.photolab.wastickers.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Don't modify !!!
 */
public  class WAExportActivity$$StateSaver <T extends com.norvenia.photolab.wastickers.activities.WAExportActivity>
            extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.wastickers.activities.WAExportActivity$$StateSaver", BUNDLERS);

    public   void restore(T target, Bundle source) {
        super.restore((T)target, source);

        target.mAutoCheckNew = HELPER.getBoolean(source, "mAutoCheckNew");
        target.mCheckedChanges = HELPER.getParcelableArrayList(source, "mCheckedChanges");
    }

    public   void save(T target, Bundle destination) {
        super.save((T)target, destination);

        HELPER.putBoolean(destination, "mAutoCheckNew", target.mAutoCheckNew);
        HELPER.putParcelableArrayList(destination, "mCheckedChanges", target.mCheckedChanges);
    }

}
