/*
 * Saves and restores the web camera's session id, crop and resolution flags, gallery flag and
 * combo id in a Bundle. The parent saver handles the inherited fields first. Each field is written
 * and read under its own field name, so save and restore must keep their keys matching.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.camera.activities.CameraPhotoChooserActivity$$StateSaver;

import java.util.HashMap;

public class WebPortraitCameraActivity$$StateSaver<T extends WebPortraitCameraActivity> extends CameraPhotoChooserActivity$$StateSaver<T> {
   private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
   private static final InjectionHelper HELPER = new InjectionHelper(
      "com.norvenia.photolab.activities.WebPortraitCameraActivity$$StateSaver",
      WebPortraitCameraActivity$$StateSaver.BUNDLERS
   );

   @Override
   public void restore(T target, Bundle state) {
      super.restore(target, state);
      // The boxed getter and putter keep a null combo id as null instead of turning it into 0.
      target.mComboId = HELPER.getBoxedInt(state, "mComboId");
      target.mHiRes = HELPER.getBoolean(state, "mHiRes");
      target.mSessionId = HELPER.getDouble(state, "mSessionId");
      target.mShowCrop = HELPER.getBoolean(state, "mShowCrop");
      target.mStartedFromGallery = HELPER.getBoolean(state, "mStartedFromGallery");
   }

   @Override
   public void save(T target, Bundle state) {
      super.save(target, state);
      HELPER.putBoxedInt(state, "mComboId", target.mComboId);
      HELPER.putBoolean(state, "mHiRes", target.mHiRes);
      HELPER.putDouble(state, "mSessionId", target.mSessionId);
      HELPER.putBoolean(state, "mShowCrop", target.mShowCrop);
      HELPER.putBoolean(state, "mStartedFromGallery", target.mStartedFromGallery);
   }
}
