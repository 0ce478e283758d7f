/*
 * Copies the nine @State fields of ResultDrawFragment into a Bundle and back through the Evernote
 * state library's InjectionHelper, with one key per field spelled exactly like the field. save
 * writes the same keys that restore reads, so a field added to or renamed in one method must
 * change in the other too.
 */
package com.norvenia.photolab.draw;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ResultDrawFragment$$StateSaver<T extends ResultDrawFragment> extends Injector.Object<T> {

	/**
	 * Holds no custom bundlers; the helper gets the map only so it can look one up by key.
	 */
	private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

	/**
	 * The helper is keyed by this class's fully qualified name, which namespaces the saved keys.
	 */
	private static final InjectionHelper HELPER =
			new InjectionHelper("com.norvenia.photolab.draw.ResultDrawFragment$$StateSaver", BUNDLERS);

	/**
	 * Overwrites every persisted field, including the 63 dp radius defaults set in the fragment's
	 * field initialisers; the painter needs an explicit ClipPainter cast.
	 */
	@Override
	public void restore(final T instance, final Bundle state) {
		instance.mBrushRadius = HELPER.getFloat(state, "mBrushRadius");
		instance.mCurrentPainter = (com.norvenia.stickers.controls.ClipPainter) HELPER.getParcelable(state, "mCurrentPainter");
		instance.mDownloadedUri = HELPER.getParcelable(state, "mDownloadedUri");
		instance.mEraseRadius = HELPER.getFloat(state, "mEraseRadius");
		instance.mInEraseMode = HELPER.getBoolean(state, "mInEraseMode");
		instance.mResultDraw = HELPER.getParcelable(state, "mResultDraw");
		instance.mSavedPhotoUriString = HELPER.getString(state, "mSavedPhotoUriString");
		instance.mSavedVideoUriString = HELPER.getString(state, "mSavedVideoUriString");
		instance.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved");
	}

	@Override
	public void save(final T instance, final Bundle state) {
		HELPER.putFloat(state, "mBrushRadius", instance.mBrushRadius);
		HELPER.putParcelable(state, "mCurrentPainter", instance.mCurrentPainter);
		HELPER.putParcelable(state, "mDownloadedUri", instance.mDownloadedUri);
		HELPER.putFloat(state, "mEraseRadius", instance.mEraseRadius);
		HELPER.putBoolean(state, "mInEraseMode", instance.mInEraseMode);
		HELPER.putParcelable(state, "mResultDraw", instance.mResultDraw);
		HELPER.putString(state, "mSavedPhotoUriString", instance.mSavedPhotoUriString);
		HELPER.putString(state, "mSavedVideoUriString", instance.mSavedVideoUriString);
		HELPER.putBoolean(state, "mWatermarkRemoved", instance.mWatermarkRemoved);
	}

}
