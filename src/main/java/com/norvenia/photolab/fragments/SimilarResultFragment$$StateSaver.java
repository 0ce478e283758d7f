/*
 * Copies the five @State fields of a SimilarResultFragment into a Bundle and back, so they survive
 * the fragment being recreated. save writes each field under a key equal to its field name and
 * restore reads the same keys, so the two key lists must stay in step. The helper's typed getters
 * and putters do the Bundle access.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class SimilarResultFragment$$StateSaver<T extends SimilarResultFragment> extends
        Injector.Object<T> {
    private static final InjectionHelper HELPER;
    private static final HashMap<java.lang.String, Bundler<?>> BUNDLERS =
            new HashMap<java.lang.String, Bundler<?>>();

    static {
        HELPER = new InjectionHelper("com.norvenia.photolab.fragments.SimilarResultFragment$$StateSaver", BUNDLERS);
    }

    @Override
    public void restore(T target, Bundle state) {
        // Parcelables come back untyped, so they are cast to the field types; a key absent from
        // the Bundle is left to the helper's default handling.
        target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
        target.mAnimated = HELPER.getBoolean(state, "mAnimated");
        target.mPreviewCollapsed = HELPER.getBoolean(state, "mPreviewCollapsed");
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putParcelable(state, "mAdType", target.mAdType);
        HELPER.putBoolean(state, "mAnimated", target.mAnimated);
        HELPER.putBoolean(state, "mPreviewCollapsed", target.mPreviewCollapsed);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    }
}
