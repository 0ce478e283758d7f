/*
 * Saves and restores NeuroPortraitLayoutActivity's downloaded Uri and its watermark-removed flag
 * in the activity's Bundle, keyed by field name, after the BaseActivity saver handles inherited
 * fields.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

public class NeuroPortraitLayoutActivity$$StateSaver<T extends NeuroPortraitLayoutActivity> extends BaseActivity$$StateSaver<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.NeuroPortraitLayoutActivity$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        super.restore(target, state);
        InjectionHelper injectionHelper = HELPER;
        // The Uri is stored as a Parcelable and cast back here. A null saved as mDownloadedUri is
        // read back as null.
        target.mDownloadedUri = (Uri) injectionHelper.getParcelable(state, "mDownloadedUri");
        target.mWatermarkRemoved = injectionHelper.getBoolean(state, "mWatermarkRemoved");
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        InjectionHelper injectionHelper = HELPER;
        injectionHelper.putParcelable(state, "mDownloadedUri", target.mDownloadedUri);
        injectionHelper.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    }
}
