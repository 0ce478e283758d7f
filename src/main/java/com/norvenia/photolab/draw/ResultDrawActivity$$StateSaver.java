/*
 * Saves and restores ResultDrawActivity's @State fields in a Bundle, after the superclass handles
 * the base activity's state. Each field is stored under a key equal to its name. save and restore
 * must use identical keys, or the value comes back as its default after recreation.
 */
package com.norvenia.photolab.draw;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.activities.BaseActivity$$StateSaver;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class ResultDrawActivity$$StateSaver<T extends ResultDrawActivity> extends BaseActivity$$StateSaver<T> {
    /**
     * Left empty, so every field uses the helper's built-in Bundle type handling.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper(ResultDrawActivity$$StateSaver.class.getName(), BUNDLERS);

    @Override
    public void restore(T target, Bundle stateHolder) {
        // Superclass state is restored first, mirroring the order in save.
        super.restore(target, stateHolder);
        target.mApplyed = HELPER.getBoolean(stateHolder, "mApplyed");
        target.mCollageBundle = HELPER.getBundle(stateHolder, "mCollageBundle");
        // The casts rely on each key holding the type that save wrote for it.
        target.mCropNRotateModel = (com.norvenia.photolab.models.CropNRotateModel) HELPER.getParcelable(stateHolder, "mCropNRotateModel");
        target.mProcessingResultEvent = (com.norvenia.photolab.events.ProcessingResultEvent) HELPER.getParcelable(stateHolder, "mProcessingResultEvent");
        target.mTemplateModel = (com.norvenia.photolab.models.TemplateModel) HELPER.getParcelable(stateHolder, "mTemplateModel");
    }

    @Override
    public void save(T target, Bundle stateHolder) {
        super.save(target, stateHolder);
        HELPER.putBoolean(stateHolder, "mApplyed", target.mApplyed);
        HELPER.putBundle(stateHolder, "mCollageBundle", target.mCollageBundle);
        HELPER.putParcelable(stateHolder, "mCropNRotateModel", target.mCropNRotateModel);
        HELPER.putParcelable(stateHolder, "mProcessingResultEvent", target.mProcessingResultEvent);
        HELPER.putParcelable(stateHolder, "mTemplateModel", target.mTemplateModel);
    }
}
