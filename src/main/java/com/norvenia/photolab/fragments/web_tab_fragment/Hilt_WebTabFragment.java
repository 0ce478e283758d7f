/*
 * Package-private base that gives WebTabFragment its Hilt injection. The single
 * FragmentComponentManager is built lazily and shared by all callers. The fragment's context and
 * inflater are wrapped so they carry the fragment component, and injectFragment runs once on the
 * first attach. A second attach through the Activity overload must reach the same activity that
 * the existing wrapper is built on.
 */
package com.norvenia.photolab.fragments.web_tab_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.norvenia.photolab.fragments.ToolbarFragment;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

import java.util.Set;

abstract class Hilt_WebTabFragment extends ToolbarFragment implements GeneratedComponentManager {
    public ContextWrapper contextWrapper;
    /**
     * Taken from the library flag when the wrapper is made; a true value lets getContext return
     * the wrapper after the base context is cleared.
     */
    public boolean fragmentGetContextFixed;
    /**
     * Double-checked lazy field; volatile makes a non-null read also show the manager's
     * construction.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    /**
     * Flipped before the injection call, so injection happens on the first attach only.
     */
    public boolean injected = false;

    public Hilt_WebTabFragment() {}

    @Override
    public final Object generatedComponent() {
        // The lock is taken only while the manager is still null; the second check inside it keeps
        // a single instance when two threads race.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public final Context getContext() {
        // A missing base context yields null unless the flag is true.
        if (super.getContext() == null && !fragmentGetContextFixed) {
            return null;
        }
        initContextWrapper();
        return contextWrapper;
    }

    private void initContextWrapper() {
        // The wrapper and flag are fixed by the first call and never rebuilt.
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            fragmentGetContextFixed = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        Context context = this.contextWrapper;
        boolean sameActivity;
        // Unwraps the old wrapper down to its Activity and requires it to be the same object as
        // the one now attaching; otherwise checkState throws.
        if (context != null) {
            // unwrap down to the underlying activity
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            sameActivity = context == activity;
        } else {
            // Nothing was wrapped yet, so any activity is accepted.
            sameActivity = true;
        }
        Preconditions.checkState(
            sameActivity,
            "onAttach called multiple times with different Context! Hilt Fragments "
                + "should not be retained."
        );
        initContextWrapper();
        if (!injected) {
            injected = true;
            ((WebTabFragment_GeneratedInjector) generatedComponent())
                .injectFragment();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        if (!injected) {
            injected = true;
            ((WebTabFragment_GeneratedInjector) generatedComponent())
                .injectFragment();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Inflated views get a Hilt-wrapped context tied to this fragment.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        ViewModelProvider.Factory defaultFactory = super.getDefaultViewModelProviderFactory();
        DefaultViewModelFactories.InternalFactoryFactory entryPoint =
            EntryPoints.get(this,
                DefaultViewModelFactories.FragmentEntryPoint.class).getHiltInternalFactoryFactory();
        // Hilt's fragment factory takes the default factory as its fallback.
        return DefaultViewModelFactories.getFragmentFactory(this, defaultFactory);
    }
}
