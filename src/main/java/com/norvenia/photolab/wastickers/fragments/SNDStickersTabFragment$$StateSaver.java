/*
 * Copies the stickers tab fragment's mSessionId into a Bundle on save and back out on restore,
 * both under the key "mSessionId" through one shared helper, which is why the field cannot be
 * private.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class SNDStickersTabFragment$$StateSaver<T extends com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment>
        extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER
            = new InjectionHelper("com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // This key must match the one written in save, or a recreated fragment loses the session
        // id it gave to processing.
        target.mSessionId = (double) HELPER.getDouble(state, "mSessionId");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putDouble(state, "mSessionId", (double) target.mSessionId);
    }

}
