/*
 * Copies ProBannerActivity's @State fields into a Bundle and back through the state library's
 * InjectionHelper. Both directions first call super so the base activity's fields are handled.
 * Each field is keyed by its own name, and save and restore must keep identical keys and types or
 * a restored field comes back with the wrong value. The BUNDLERS map is handed to the helper but
 * gets no entries in this class.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class ProBannerActivity$$StateSaver<T extends ProBannerActivity> extends BaseActivity$$StateSaver<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities.ProBannerActivity$$StateSaver", ProBannerActivity$$StateSaver.BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        super.restore(target, state);
        target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
        target.mIsFromSimilar = HELPER.getBoolean(state, "mIsFromSimilar");
        target.mResultLocalUri = (Uri) HELPER.getParcelable(state, "mResultLocalUri");
        target.mResultTrackingInfo = HELPER.getString(state, "mResultTrackingInfo");
        // The restored session id is what the activity compares against incoming
        // ProcessingErrorEvent session ids.
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mTemplateModel = (TemplateModel) HELPER.getParcelable(state, "mTemplateModel");
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        // Parcelable fields such as the ad type, uri and template can be stored as null and are
        // cast back on restore.
        HELPER.putParcelable(state, "mAdType", target.mAdType);
        HELPER.putBoolean(state, "mIsFromSimilar", target.mIsFromSimilar);
        HELPER.putParcelable(state, "mResultLocalUri", target.mResultLocalUri);
        HELPER.putString(state, "mResultTrackingInfo", target.mResultTrackingInfo);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    }
}
