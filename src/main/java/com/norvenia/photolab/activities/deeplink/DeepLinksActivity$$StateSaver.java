/*
 * Saves and restores the two @State fields of DeepLinksActivity in the state Bundle, after the
 * base saver has handled its own fields. Each value is stored under its field name.
 */
package com.norvenia.photolab.activities.deeplink;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.activities.BaseActivity$$StateSaver;

import java.util.HashMap;

public class DeepLinksActivity$$StateSaver<T extends DeepLinksActivity> extends BaseActivity$$StateSaver<T> {

    private static final InjectionHelper HELPER;

    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

    static {
        // The helper is keyed by this class's name and shares the BUNDLERS map, which is empty
        // here.
        HELPER = new InjectionHelper("com.norvenia.photolab.activities.deeplink.DeepLinksActivity$$StateSaver", BUNDLERS);
    }

    @Override
    public void restore(T target, Bundle state) {
        super.restore(target, state);
        target.mFollowed = (boolean)HELPER.getBoolean(state, "mFollowed");
        // The cast requires that a ProcessorResult was saved under "mResult". An absent value
        // restores as null.
        target.mResult = (ProcessorResult)HELPER.getParcelable(state, "mResult");
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putBoolean(state, "mFollowed", target.mFollowed);
        HELPER.putParcelable(state, "mResult", target.mResult);
    }
}
