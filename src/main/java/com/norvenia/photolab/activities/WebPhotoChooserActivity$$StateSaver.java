/*
 * Saves and restores the chooser activity's combo model and session id in a Bundle. The parent
 * saver handles the inherited fields first. restore and save use the same two keys, mCombo and
 * mSessionId, so renaming a key on one side alone would lose that value when the activity is
 * recreated.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.models.CompositionModel;

import java.util.HashMap;

public class WebPhotoChooserActivity$$StateSaver<T extends WebPhotoChooserActivity> extends NewPhotoChooserActivity$$StateSaver<T> {
   /**
    * This map stays empty, so neither field here uses a custom bundler.
    */
   private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
   private static final InjectionHelper HELPER = new InjectionHelper(
      "com.norvenia.photolab.activities.WebPhotoChooserActivity$$StateSaver",
      WebPhotoChooserActivity$$StateSaver.BUNDLERS
   );

   @Override
   public void restore(T target, Bundle state) {
      super.restore(target, state);
      target.mCombo = (CompositionModel)HELPER.getParcelable(state, "mCombo");
      target.mSessionId = HELPER.getDouble(state, "mSessionId");
   }

   @Override
   public void save(T target, Bundle state) {
      super.save(target, state);
      HELPER.putParcelable(state, "mCombo", target.mCombo);
      HELPER.putDouble(state, "mSessionId", target.mSessionId);
   }
}
