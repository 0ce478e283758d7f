/*
 * Copies the fragment's ten @State fields into a Bundle and back, using each field's own name as
 * its key. save writes the current values and restore reads them back into the same fields, so the
 * two methods must agree on every key and value type. Two values need a cast on the way back: the
 * camera File, which is stored as a Serializable, and the TemplateModel, which is stored as a
 * Parcelable.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.TemplateModel;

import java.io.File;
import java.util.HashMap;

public class PhotoChooserPagerFragment$$StateSaver<T extends com.norvenia.photolab.fragments.PhotoChooserPagerFragment> extends Injector.Object<T> {

    /**
     * No entries are added to this map, because every field here goes through one of the helper's
     * typed put or get calls.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

    /**
     * The helper is keyed by this class's fully qualified name and shares the bundler map above.
     */
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PhotoChooserPagerFragment$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // The cast is needed because getSerializable returns a plain Serializable, just as
        // getParcelable needs the TemplateModel cast further down.
        target.mCameraFile = (File) HELPER.getSerializable(state, "mCameraFile");
        target.mFaceFinderEnqueued = HELPER.getBoolean(state, "mFaceFinderEnqueued");
        target.mNoStoragePermissions = HELPER.getBoolean(state, "mNoStoragePermissions");
        target.mPendingSelectedCelebrity = HELPER.getString(state, "mPendingSelectedCelebrity");
        target.mPendingSelectedIws = HELPER.getString(state, "mPendingSelectedIws");
        target.mPendingSelectedSource = HELPER.getString(state, "mPendingSelectedSource");
        // The pending URI list comes back as an ArrayList. A non-null list then makes new gallery,
        // web and camera picks return early until onViewCreated replays and clears it.
        target.mPendingSelectedUris = HELPER.getParcelableArrayList(state, "mPendingSelectedUris");
        target.mTab = HELPER.getString(state, "mTab");
        target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
        target.mWebEnable = HELPER.getBoolean(state, "mWebEnable");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putSerializable(state, "mCameraFile", target.mCameraFile);
        HELPER.putBoolean(state, "mFaceFinderEnqueued", target.mFaceFinderEnqueued);
        HELPER.putBoolean(state, "mNoStoragePermissions", target.mNoStoragePermissions);
        HELPER.putString(state, "mPendingSelectedCelebrity", target.mPendingSelectedCelebrity);
        HELPER.putString(state, "mPendingSelectedIws", target.mPendingSelectedIws);
        HELPER.putString(state, "mPendingSelectedSource", target.mPendingSelectedSource);
        HELPER.putParcelableArrayList(state, "mPendingSelectedUris", target.mPendingSelectedUris);
        HELPER.putString(state, "mTab", target.mTab);
        HELPER.putParcelable(state, "mTemplate", target.mTemplate);
        HELPER.putBoolean(state, "mWebEnable", target.mWebEnable);
    }

}
