package com.norvenia.photolab;

import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment_GeneratedInjector;
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment_GeneratedInjector;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Fragment-scoped component. It injects the two listed fragments and supplies their default view
 * model factory.
 */
public abstract class PhotoLab_HiltComponents$FragmentC implements
	  ResultProgressFragment_GeneratedInjector, 
	  WebTabFragment_GeneratedInjector, 
  FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      GeneratedComponent {}
