/*
 * Writes MainActivity's six @State fields into a Bundle on save and reads them back onto the
 * activity on restore, keyed by field name. Both methods call the BaseActivity saver first, so
 * inherited fields are handled before these.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

public class MainActivity$$StateSaver<T extends MainActivity> extends BaseActivity$$StateSaver<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.MainActivity$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        super.restore(target, state);
        InjectionHelper injectionHelper = HELPER;
        // mIntentContentId is an Integer, so the boxed accessors keep it as an object rather than
        // a primitive int.
        target.mIntentContentId = injectionHelper.getBoxedInt(state, "mIntentContentId");
        target.mIsDrawerClosed = injectionHelper.getBoolean(state, "mIsDrawerClosed");
        target.mIsToolbarExpanded = injectionHelper.getBoolean(state, "mIsToolbarExpanded");
        target.mLoadingState = injectionHelper.getBoolean(state, "mLoadingState");
        target.mTabId = injectionHelper.getInt(state, "mTabId");
        target.mWebBannerStopped = injectionHelper.getBoolean(state, "mWebBannerStopped");
    }

    /**
     * Each key here must match the one read in restore, or the value read back is not the one
     * saved.
     */
    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        InjectionHelper injectionHelper = HELPER;
        injectionHelper.putBoxedInt(state, "mIntentContentId", target.mIntentContentId);
        injectionHelper.putBoolean(state, "mIsDrawerClosed", target.mIsDrawerClosed);
        injectionHelper.putBoolean(state, "mIsToolbarExpanded", target.mIsToolbarExpanded);
        injectionHelper.putBoolean(state, "mLoadingState", target.mLoadingState);
        injectionHelper.putInt(state, "mTabId", target.mTabId);
        injectionHelper.putBoolean(state, "mWebBannerStopped", target.mWebBannerStopped);
    }
}
