/*
 * Keeps CropNRotateActivity's copy of its launch extras in the instance-state Bundle under the key
 * mExtras, after the parent saver's fields, so the crop fragment can be built again with the same
 * arguments.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.HashMap;

@SuppressWarnings({"RedundantCast", "unchecked"})
public class CropNRotateActivity$$StateSaver<T extends CropNRotateActivity> extends BaseActivity$$StateSaver<T>
{
	private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
	private static final InjectionHelper HELPER = new InjectionHelper(CropNRotateActivity$$StateSaver.class.getName(), BUNDLERS);

	@Override
	public void restore(T target, Bundle source)
	{
		super.restore(target, source);
		target.mExtras = (android.os.Bundle) HELPER.getBundle(source, "mExtras");
	}

	@Override
	public void save(T target, Bundle source)
	{
		super.save(target, source);
		HELPER.putBundle(source, "mExtras", target.mExtras);
	}
}
