/*
 * Copies the share screen's saved state between a ShareActivity and a Bundle so it survives the
 * activity being recreated. save writes each field under a key equal to the field's name, and
 * restore reads the same keys back into the same fields. Both methods hand off to the BaseActivity
 * state saver first, so the parent's keys are handled before this class's own. The static helper
 * does the typed put and get calls. A field added to ShareActivity's saved state needs a put here
 * and a get under the identical key, or it comes back as its default after recreation.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class ShareActivity$$StateSaver<T extends ShareActivity> extends BaseActivity$$StateSaver<T>  {
  /**
   * Nothing in this class adds entries. The map is only handed to the helper as its bundler
   * lookup, so each field here goes through one of the helper's typed methods.
   */
  private static final HashMap<String,Bundler<?>> BUNDLERS = new HashMap<>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.activities" +
          ".ShareActivity$$StateSaver", BUNDLERS);
  @Override
  public void restore(T target, Bundle state) {
    // Restores the parent's fields first, matching save, which writes them first.
    super.restore(target, state);
    target.mCelebrityJson = HELPER.getString(state, "mCelebrityJson");
    target.mCollageExtras = HELPER.getBundle(state, "mCollageExtras");
    // Parcelable values come back untyped and are cast to the field's class. The cast holds
    // because save stored that same field under this key.
    target.mCreatedComposition = (CompositionModel) HELPER.getParcelable(state, "mCreatedComposition");
    target.mDownloadedUri = (Uri) HELPER.getParcelable(state, "mDownloadedUri");
    target.mEmbeddedWm = HELPER.getBoolean(state, "mEmbeddedWm");
    target.mEmotion = (Emotion) HELPER.getParcelable(state, "mEmotion");
    target.mEmotionClosed = HELPER.getBoolean(state, "mEmotionClosed");
    target.mFrom = HELPER.getString(state, "mFrom");
    // Session ids are doubles, so this getDouble must stay paired with the putDouble in save. A
    // getter of another type on the same key would not read the value back.
    target.mInputSessionId = HELPER.getDouble(state, "mInputSessionId");
    target.mLayoutId = HELPER.getString(state, "mLayoutId");
    target.mLocalNoWmVideoWithStickersUri = (Uri) HELPER.getParcelable(state, "mLocalNoWmVideoWithStickersUri");
    target.mLocalNoWmWithStickersUri = (Uri) HELPER.getParcelable(state, "mLocalNoWmWithStickersUri");
    target.mLocalVideoWithStickersUri = (Uri) HELPER.getParcelable(state, "mLocalVideoWithStickersUri");
    target.mLocalWithStickersUri = (Uri) HELPER.getParcelable(state, "mLocalWithStickersUri");
    target.mProcessingResult = (ProcessingResultEvent) HELPER.getParcelable(state, "mProcessingResult");
    target.mSecondSaveToDevice = HELPER.getBoolean(state, "mSecondSaveToDevice");
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    target.mStyleId = HELPER.getString(state, "mStyleId");
    target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
    target.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved");
  }

  @Override
  public void save(T target, Bundle state) {
    // The key strings in this method must match the ones in restore exactly. A typo in either
    // place silently loses that field.
    super.save(target, state);
    HELPER.putString(state, "mCelebrityJson", target.mCelebrityJson);
    HELPER.putBundle(state, "mCollageExtras", target.mCollageExtras);
    HELPER.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    HELPER.putParcelable(state, "mDownloadedUri", target.mDownloadedUri);
    HELPER.putBoolean(state, "mEmbeddedWm", target.mEmbeddedWm);
    HELPER.putParcelable(state, "mEmotion", target.mEmotion);
    HELPER.putBoolean(state, "mEmotionClosed", target.mEmotionClosed);
    HELPER.putString(state, "mFrom", target.mFrom);
    HELPER.putDouble(state, "mInputSessionId", target.mInputSessionId);
    HELPER.putString(state, "mLayoutId", target.mLayoutId);
    HELPER.putParcelable(state, "mLocalNoWmVideoWithStickersUri", target.mLocalNoWmVideoWithStickersUri);
    HELPER.putParcelable(state, "mLocalNoWmWithStickersUri", target.mLocalNoWmWithStickersUri);
    HELPER.putParcelable(state, "mLocalVideoWithStickersUri", target.mLocalVideoWithStickersUri);
    HELPER.putParcelable(state, "mLocalWithStickersUri", target.mLocalWithStickersUri);
    HELPER.putParcelable(state, "mProcessingResult", target.mProcessingResult);
    HELPER.putBoolean(state, "mSecondSaveToDevice", target.mSecondSaveToDevice);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putString(state, "mStyleId", target.mStyleId);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    HELPER.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
  }
}
