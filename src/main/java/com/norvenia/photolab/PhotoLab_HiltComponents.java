package com.norvenia.photolab;

import com.norvenia.photolab.activities.MainActivity_GeneratedInjector;
import com.norvenia.photolab.activities.ResultActivity_GeneratedInjector;
import com.norvenia.photolab.activities.WebBannerTestActivity_GeneratedInjector;
import com.norvenia.photolab.activities.maintab.MainTabActivity_GeneratedInjector;
import com.norvenia.photolab.activities.transparent_activity.TransparentActivity_GeneratedInjector;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity_GeneratedInjector;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.doll.DollActivity_GeneratedInjector;
import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment_GeneratedInjector;
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment_GeneratedInjector;
import com.norvenia.photolab.loaders.HiltWrapper_PlacementLoader_HiltEntryPoint;
import com.norvenia.photolab.services.HiltWrapper_WebBannerPreloaderService_HiltEntryPoint;
import com.norvenia.photolab.sync.HiltWrapper_SyncConfigService_HiltEntryPoint;
import com.norvenia.photolab.utils.analytics.HiltWrapper_AnalyticsDeviceInfo_HiltEntryPoint;
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor;
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor;
import com.norvenia.photolab.utils.web.processors.ScreenshotProcessor;
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Holds the app's Hilt components as nested classes, one for each scope from the application down
 * to a fragment. The Dagger component in DaggerPhotoLab_HiltComponents_SingletonC implements them.
 */
public final class PhotoLab_HiltComponents {
    private PhotoLab_HiltComponents() {
    }

    /**
     * Application-wide component. Besides injecting the application class, it carries every listed
     * singleton entry point. Code that is not itself injected, such as the web processors, services
     * and loaders, can fetch bindings through it. It also builds retained activity components.
     */
    public abstract static class SingletonC implements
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

    /**
     * Component that lives across configuration changes of one activity. It builds activity components
     * and exposes the retained lifecycle.
     */
    public abstract static class ActivityRetainedC implements
      ActivityRetainedComponent,
          ActivityComponentManager.ActivityComponentBuilderEntryPoint,
          HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
          GeneratedComponent {}

    /**
     * Activity-scoped Hilt component. It extends the generated injector of each listed activity, so
     * those activities are injected through it. The other interfaces let Hilt build default view model
     * factories and fragment components from an activity.
     */
    public abstract static class ActivityC implements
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

    /**
     * Fragment-scoped component. It injects the two listed fragments and supplies their default view
     * model factory.
     */
    public abstract static class FragmentC implements
    	  ResultProgressFragment_GeneratedInjector, 
    	  WebTabFragment_GeneratedInjector, 
      FragmentComponent,
          DefaultViewModelFactories.FragmentEntryPoint,
          GeneratedComponent {}

    /**
     * ViewModel-scoped component. It supplies the factories the Hilt view model factory looks up.
     */
    public abstract static class ViewModelC implements
      ViewModelComponent,
          HiltViewModelFactory.ViewModelFactoriesEntryPoint,
          GeneratedComponent {}
}
