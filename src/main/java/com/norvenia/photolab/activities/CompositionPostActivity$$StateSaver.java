/*
 * Copies the @State fields of CompositionPostActivity into the instance-state Bundle on save and
 * back onto the activity on restore, keyed by each field's name, through one static
 * InjectionHelper. Both methods first call the BaseActivity saver, so the parent's fields travel
 * in the same Bundle. restore reads exactly the keys that save writes, so a field added to or
 * renamed on the activity must be changed in both methods.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import java.util.HashMap;

@SuppressWarnings({"RedundantCast", "unchecked"})
public class CompositionPostActivity$$StateSaver<T extends CompositionPostActivity> extends BaseActivity$$StateSaver<T>
{
	private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
	// The helper is named after this class and gets a map in which no custom bundlers are
	// registered here, so each field goes through its typed get or put call.
	private static final InjectionHelper HELPER = new InjectionHelper(CompositionPostActivity$$StateSaver.class.getName(), BUNDLERS);

	@Override
	public void restore(T target, Bundle source)
	{
		super.restore(target, source);
		// Each cast must match the type written by the matching put in save.
		target.mCollageExtras = (android.os.Bundle) HELPER.getBundle(source, "mCollageExtras");
		target.mCreatedComposition = (com.norvenia.photolab.models.CompositionModel) HELPER.getParcelable(source, "mCreatedComposition");
		target.mDescription = (java.lang.String) HELPER.getString(source, "mDescription");
		target.mFrom = (java.lang.String) HELPER.getString(source, "mFrom");
		target.mInputSessionId = (double) HELPER.getDouble(source, "mInputSessionId");
		target.mProcessingResult = (com.norvenia.photolab.events.ProcessingResultEvent) HELPER.getParcelable(source, "mProcessingResult");
		target.mShareWithoutLogin = (boolean) HELPER.getBoolean(source, "mShareWithoutLogin");
		target.mTemplate = (com.norvenia.photolab.models.TemplateModel) HELPER.getParcelable(source, "mTemplate");
	}

	@Override
	public void save(T target, Bundle source)
	{
		super.save(target, source);
		HELPER.putBundle(source, "mCollageExtras", target.mCollageExtras);
		HELPER.putParcelable(source, "mCreatedComposition", target.mCreatedComposition);
		HELPER.putString(source, "mDescription", target.mDescription);
		HELPER.putString(source, "mFrom", target.mFrom);
		HELPER.putDouble(source, "mInputSessionId", target.mInputSessionId);
		HELPER.putParcelable(source, "mProcessingResult", target.mProcessingResult);
		HELPER.putBoolean(source, "mShareWithoutLogin", target.mShareWithoutLogin);
		HELPER.putParcelable(source, "mTemplate", target.mTemplate);
	}
}
