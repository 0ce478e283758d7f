package com.norvenia.photolab;

import com.norvenia.photolab.activities.MainActivity_GeneratedInjector;
import com.norvenia.photolab.activities.ResultActivity_GeneratedInjector;
import com.norvenia.photolab.activities.WebBannerTestActivity_GeneratedInjector;
import com.norvenia.photolab.activities.maintab.MainTabActivity_GeneratedInjector;
import com.norvenia.photolab.activities.transparent_activity.TransparentActivity_GeneratedInjector;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity_GeneratedInjector;
import com.norvenia.photolab.doll.DollActivity_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Activity-scoped Hilt component. It extends the generated injector of each listed activity, so
 * those activities are injected through it. The other interfaces let Hilt build default view model
 * factories and fragment components from an activity.
 */
public abstract class PhotoLab_HiltComponents$ActivityC implements
	  MainActivity_GeneratedInjector, 
	  ResultActivity_GeneratedInjector, 
	  WebBannerTestActivity_GeneratedInjector, 
	  MainTabActivity_GeneratedInjector, 
	  TransparentActivity_GeneratedInjector, 
	  WebBannerActivity_GeneratedInjector, 
	  DollActivity_GeneratedInjector, 
  ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      GeneratedComponent {}
