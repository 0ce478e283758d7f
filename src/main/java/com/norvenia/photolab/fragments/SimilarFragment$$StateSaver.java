/*
 * Saves and restores SimilarFragment's mSessionId in a Bundle as a double under the key
 * mSessionId, through the state library's Injector. Restore overwrites the field with the value
 * saved earlier.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

public class SimilarFragment$$StateSaver<T extends com.norvenia.photolab.fragments.SimilarFragment> extends com.evernote.android.state.Injector.Object<T> {

	// set up type-specific bundlers
	private static final java.util.HashMap<String, com.evernote.android.state.Bundler<?>> BUNDLERS = new java.util.HashMap<String, com.evernote.android.state.Bundler<?>>();

	// set up helper
	private static final com.evernote.android.state.InjectionHelper HELPER = new com.evernote.android.state.InjectionHelper("com.norvenia.photolab.fragments.SimilarFragment$$StateSaver", BUNDLERS);

	@Override
	public void restore(T target, Bundle state) {
		target.mSessionId = HELPER.getDouble(state, "mSessionId");
	}

	@Override
	public void save(T target, Bundle state) {
		HELPER.putDouble(state, "mSessionId", target.mSessionId);
	}
}
