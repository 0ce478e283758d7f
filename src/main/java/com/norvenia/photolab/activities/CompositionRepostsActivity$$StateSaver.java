/*
 * Saves and restores CompositionRepostsActivity's composition model and deep-link flag in the
 * instance-state Bundle after the parent saver's fields, using the field names as keys.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.norvenia.photolab.models.CompositionModel;

import java.util.HashMap;

@SuppressWarnings({"RedundantCast", "unchecked"})
public class CompositionRepostsActivity$$StateSaver<T extends CompositionRepostsActivity> extends BaseActivity$$StateSaver<T>
{
	private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
	private static final InjectionHelper HELPER = new InjectionHelper(CompositionRepostsActivity$$StateSaver.class.getName(), BUNDLERS);

	@Override
	public void restore(T target, Bundle source)
	{
		super.restore(target, source);
		target.mCompositionModel = (com.norvenia.photolab.models.CompositionModel) HELPER.getParcelable(source, "mCompositionModel");
		// The flag is a boxed Boolean, so it uses the boxed get and put and may come back null,
		// which getNavigationParentIntent allows for.
		target.mFromDeepLink = (java.lang.Boolean) HELPER.getBoxedBoolean(source, "mFromDeepLink");
	}

	@Override
	public void save(T target, Bundle source)
	{
		super.save(target, source);
		HELPER.putParcelable(source, "mCompositionModel", target.mCompositionModel);
		HELPER.putBoxedBoolean(source, "mFromDeepLink", target.mFromDeepLink);
	}
}
