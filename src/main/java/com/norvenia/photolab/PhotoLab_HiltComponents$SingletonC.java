package com.norvenia.photolab;

import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.loaders.HiltWrapper_PlacementLoader_HiltEntryPoint;
import com.norvenia.photolab.services.HiltWrapper_WebBannerPreloaderService_HiltEntryPoint;
import com.norvenia.photolab.sync.HiltWrapper_SyncConfigService_HiltEntryPoint;
import com.norvenia.photolab.utils.analytics.HiltWrapper_AnalyticsDeviceInfo_HiltEntryPoint;
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor;
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor;
import com.norvenia.photolab.utils.web.processors.ScreenshotProcessor;
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Application-wide component. Besides injecting the application class, it carries every listed
 * singleton entry point. Code that is not itself injected, such as the web processors, services
 * and loaders, can fetch bindings through it. It also builds retained activity components.
 */
public abstract class PhotoLab_HiltComponents$SingletonC implements
	  PhotoLab_GeneratedInjector, 
	  WebSpinnerPreloadManager.HiltEntryPoint, 
	  WebViewRectAd.HiltEntryPoint, 
	  HiltWrapper_PlacementLoader_HiltEntryPoint, 
	  HiltWrapper_WebBannerPreloaderService_HiltEntryPoint, 
	  HiltWrapper_SyncConfigService_HiltEntryPoint, 
	  HiltWrapper_AnalyticsDeviceInfo_HiltEntryPoint, 
	  GetBatteryInfoProcessor.HiltEntryPoint, 
	  NativePhotoSelectProcessor.HiltEntryPoint, 
	  ScreenshotProcessor.ScreenshotProcessorEntryPoint, 
	  ShowWebSpinnerAdProcessor.HiltEntryPoint, 
	  FragmentGetContextFix.FragmentGetContextFixEntryPoint, 
  HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      GeneratedComponent {}
