/*
 * Saves and restores NewPhotoChooserActivity fields in a state Bundle for the Evernote
 * Android-State library. Both directions chain to the BaseActivity saver first. Each field is
 * stored under a key equal to its field name, through an InjectionHelper built from this class's
 * name and the bundler map. restore reads back exactly the keys and types that save writes, so the
 * two lists must change together.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.models.CategoryModel;

import java.util.HashMap;

public class NewPhotoChooserActivity$$StateSaver<T extends NewPhotoChooserActivity>
        extends com.norvenia.photolab.activities.BaseActivity$$StateSaver<T> {
    /**
     * No custom bundlers are registered; the map stays empty and is only handed to the helper.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER =
            new InjectionHelper("com.norvenia.photolab.activities.NewPhotoChooserActivity$$StateSaver",
                    BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // The superclass restores BaseActivity's fields before this class writes its own, the same
        // order save uses.
        super.restore(target, state);

        target.hasVideo = HELPER.getBoolean(state, "hasVideo");
        // putParcelable accepts this field, so CategoryModel is Parcelable; the cast restores its
        // declared type.
        target.mCategoryModel = (CategoryModel) HELPER.getParcelable(state, "mCategoryModel");
        // mFromDeepLink is a Boolean rather than a boolean, so it uses the boxed getter and putter
        // instead of the primitive pair.
        target.mFromDeepLink = HELPER.getBoxedBoolean(state, "mFromDeepLink");
        target.mInCamera = HELPER.getBoolean(state, "mInCamera");
        target.mIncreasePhotoChooserId = HELPER.getBoolean(state, "mIncreasePhotoChooserId");
        target.mNoPermissions = HELPER.getBoolean(state, "mNoPermissions");
        target.mReturnedFromCrop = HELPER.getBoolean(state, "mReturnedFromCrop");
        target.mSuppressTutorial = HELPER.getBoolean(state, "mSuppressTutorial");
        target.mWithOriginalLayout = HELPER.getBoolean(state, "mWithOriginalLayout");
        target.mWithPreviewLayout = HELPER.getBoolean(state, "mWithPreviewLayout");
    }

    @Override
    public void save(T source, Bundle state) {
        super.save(source, state);

        HELPER.putBoolean(state, "hasVideo", source.hasVideo);
        HELPER.putParcelable(state, "mCategoryModel", source.mCategoryModel);
        HELPER.putBoxedBoolean(state, "mFromDeepLink", source.mFromDeepLink);
        HELPER.putBoolean(state, "mInCamera", source.mInCamera);
        HELPER.putBoolean(state, "mIncreasePhotoChooserId", source.mIncreasePhotoChooserId);
        HELPER.putBoolean(state, "mNoPermissions", source.mNoPermissions);
        HELPER.putBoolean(state, "mReturnedFromCrop", source.mReturnedFromCrop);
        HELPER.putBoolean(state, "mSuppressTutorial", source.mSuppressTutorial);
        HELPER.putBoolean(state, "mWithOriginalLayout", source.mWithOriginalLayout);
        HELPER.putBoolean(state, "mWithPreviewLayout", source.mWithPreviewLayout);
    }
}
