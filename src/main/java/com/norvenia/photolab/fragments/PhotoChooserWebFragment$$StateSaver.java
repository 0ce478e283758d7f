/*
 * Saves five fields of the web chooser fragment into a Bundle and reads them back under the same
 * string keys. This keeps the typed and submitted text, the tab, the result offset and the
 * template across recreation. Save and restore must agree on each key and type.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

public class PhotoChooserWebFragment$$StateSaver<T extends PhotoChooserWebFragment> extends Injector.Object<T> {

	private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();

	private static final InjectionHelper HELPER = new InjectionHelper("com.norvenia.photolab.fragments.PhotoChooserWebFragment$$StateSaver", BUNDLERS);

	@Override
	public void restore(T target, Bundle state) {
		target.mCurrentEditText = HELPER.getString(state, "mCurrentEditText");
		target.mQuery = HELPER.getString(state, "mQuery");
		target.mResultOffset = HELPER.getInt(state, "mResultOffset");
		target.mTab = HELPER.getString(state, "mTab");
		// The cast is needed because the helper returns a plain parcelable, and the key must match
		// the one written in save.
		target.mTemplateModel = (TemplateModel) HELPER.getParcelable(state, "mTemplateModel");
	}

	@Override
	public void save(T target, Bundle state) {
		HELPER.putString(state, "mCurrentEditText", target.mCurrentEditText);
		HELPER.putString(state, "mQuery", target.mQuery);
		HELPER.putInt(state, "mResultOffset", target.mResultOffset);
		HELPER.putString(state, "mTab", target.mTab);
		HELPER.putParcelable(state, "mTemplateModel", target.mTemplateModel);
	}
}
