/*
 * Builds and wires the app's object graph. A Builder takes the application context module and
 * creates SingletonCImpl, which holds one memoizing provider per app-wide type and builds each
 * object on its first request through an integer-keyed SwitchingProvider. Requests then move down
 * a chain of scopes: SingletonCImpl hands out ActivityRetainedCImpl, which hands out
 * ActivityCImpl, which hands out FragmentCImpl, and activities and fragments reach ViewModelCImpl
 * through the view-model factory. Every lower scope keeps a reference to SingletonCImpl, so the
 * view models it builds share the same app-wide use cases and data sources. The Builder must
 * receive the context module before build(), and each child builder must receive its required
 * input before its own build().
 */
package com.norvenia.photolab

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.activities.transparent_activity.TransparentActivityViewModel
import com.norvenia.photolab.activities.web_banner.WebBannerActivityViewModel
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.data.DatabaseSource
import com.norvenia.photolab.data.MemorySource
import com.norvenia.photolab.data.NetworkSource
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.data.database.DbHelperWrapper
import com.norvenia.photolab.data.di.DataModule
import com.norvenia.photolab.data.local.PlacementLocalLoader
import com.norvenia.photolab.data.memory.MemorySourceImpl
import com.norvenia.photolab.data.network.PlacementLoader
import com.norvenia.photolab.data.network.WebPageLoader
import com.norvenia.photolab.data.network.WebTabLoader
import com.norvenia.photolab.data.network.utils.WebTabCache
import com.norvenia.photolab.data.system.AppLifecycle
import com.norvenia.photolab.data.system.BatteryManagerChangedLiveData
import com.norvenia.photolab.data.system.CountryGeoIp
import com.norvenia.photolab.data.system.CountryLang
import com.norvenia.photolab.data.system.CountryPlay
import com.norvenia.photolab.data.system.GetBatteryManagerData
import com.norvenia.photolab.data.system.GetPowerManager
import com.norvenia.photolab.data.system.IsPowerSaveMode
import com.norvenia.photolab.data.system.PowerSaveModeLiveData
import com.norvenia.photolab.data.system.SystemSourceImpl
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.domain.usecase.analytics.AnalyticsUtilsUC
import com.norvenia.photolab.domain.usecase.analytics.GetAnalyticsDeviceInfoUC
import com.norvenia.photolab.domain.usecase.battery_info.GetBatteryInfoUC
import com.norvenia.photolab.domain.usecase.config.OnTryConfigUpdateEndUC
import com.norvenia.photolab.domain.usecase.placement.GetOrLoadPlacementPageUC
import com.norvenia.photolab.domain.usecase.placement.LoadPlacementUC
import com.norvenia.photolab.domain.usecase.placement.PreloadPlacementUC
import com.norvenia.photolab.domain.usecase.transparent_activity.TransparentActivityUC
import com.norvenia.photolab.domain.usecase.web.LoadWebPageUC
import com.norvenia.photolab.domain.usecase.web.LoadWebTabUC
import com.norvenia.photolab.domain.usecase.web.PreloadWebTabsUC
import com.norvenia.photolab.domain.usecase.web.RefreshByBgTimeoutUC
import com.norvenia.photolab.domain.usecase.web.RefreshOnStartIfErrorUC
import com.norvenia.photolab.domain.usecase.web_spinner_ad.LoadWebSpinnerAdUC
import com.norvenia.photolab.fragments.result_progress.ResultProgressViewModel
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragmentViewModel
import com.norvenia.photolab.utils.analytics.AnalyticsEvents
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.analytics.event.AnalyticsBannerSpinnerEvents
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import javax.inject.Provider

/**
 * Only Builder and the companion builder() are visible from outside; every other nested class is
 * private, so callers see the graph only through the PhotoLab_HiltComponents types.
 */
public class DaggerPhotoLab_HiltComponents_SingletonC {
  /**
   * Builds the application component; the application context module is required.
   */
  class Builder {
    /**
     * Stays null until applicationContextModule() is called, and build() refuses to run while it
     * is still null.
     */
    private var applicationContextModule: ApplicationContextModule? = null

    /**
     * Stores the module and returns this so that calls can chain; checkNotNull throws
     * NullPointerException on a null argument, so null is never stored.
     */
    fun applicationContextModule(applicationContextModule: ApplicationContextModule): Builder {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule)
      return this
    }

    /**
     * Each call creates a fresh SingletonCImpl and a fresh DataModule. Two build() calls therefore
     * give two independent graphs, each with its own set of single instances.
     */
    fun build(): PhotoLab_HiltComponents.SingletonC {
      // checkBuilderRequirement throws IllegalStateException naming ApplicationContextModule if
      // the setter was never called.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule::class.java)
      // The !! cannot throw here because the line above has already rejected a missing module.
      return SingletonCImpl(applicationContextModule!!, DataModule())
    }
  }

  companion object {
    /**
     * JvmStatic lets Java callers write DaggerPhotoLab_HiltComponents_SingletonC.builder() without
     * going through Companion.
     */
    @JvmStatic
    fun builder(): Builder = Builder()
  }

  /**
   * A new builder is created for each activityComponentBuilder() call. Each one builds an
   * ActivityCImpl that is tied to the same singleton and retained components.
   */
  private class ActivityCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
  ) : ActivityComponentBuilder {
    /**
     * Must be set through activity() before build(); build() checks it and then constructs
     * ActivityCImpl from the two parent components.
     */
    private var activity: Activity? = null

    override fun activity(activity: Activity): ActivityComponentBuilder {
      this.activity = Preconditions.checkNotNull(activity)
      return this
    }

    /**
     * Throws IllegalStateException if activity() was not called first.
     */
    override fun build(): ActivityComponent {
      Preconditions.checkBuilderRequirement(activity, Activity::class.java)
      return ActivityCImpl(singletonCImpl, activityRetainedCImpl)
    }
  }

  /**
   * Activity-level component. It supplies the view-model factory inputs and the fragment builder,
   * and passes both parent components down so that children can reach the app-wide providers.
   */
  private class ActivityCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
  ) : PhotoLab_HiltComponents.ActivityC() {
    /**
     * Alias for this, handed to FragmentCBuilder so that fragment components keep a link back to
     * their activity component.
     */
    private val activityCImpl: ActivityCImpl = this

    /**
     * Each call builds a new factory from two inputs: the set of view-model class names, and a
     * fresh ViewModelCBuilder bound to this activity's singleton and retained components. The four
     * names are the same strings used as keys in ViewModelCImpl.getHiltViewModelMap. Adding a view
     * model therefore means listing it in both places and giving it a case in that class's
     * SwitchingProvider. ImmutableSet.of silently drops duplicate strings.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory = DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
      ImmutableSet.of(
          "com.norvenia.photolab.fragments.result_progress.ResultProgressViewModel",
          "com.norvenia.photolab.activities.transparent_activity.TransparentActivityViewModel",
          "com.norvenia.photolab.activities.web_banner.WebBannerActivityViewModel",
          "com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragmentViewModel"),
      DaggerPhotoLab_HiltComponents_SingletonC.ViewModelCBuilder(singletonCImpl, activityRetainedCImpl
      )
    )

    /**
     * Returns a new builder on each call. It receives this activity component so that the fragment
     * component can reuse its view-model factory.
     */
    override fun fragmentComponentBuilder(): FragmentComponentBuilder {
      return FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl)
    }

    override fun injectWebBannerTestActivity() {
    }

    override fun injectWebBannerActivity() {
    }

    override fun injectResultActivity() {
    }

    override fun injectDollActivity() {
    }

    override fun injectMainTabActivity() {
    }

    override fun injectTransparentActivity() {
    }

    override fun injectMainActivity() {
    }
  }

  /**
   * singletonCImpl and activityRetainedCImpl are plain constructor parameters, not fields, so only
   * the activity component is kept.
   */
  private class FragmentCBuilder(
    singletonCImpl: SingletonCImpl,
    activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
  ) : FragmentComponentBuilder {
    /**
     * Set through fragment(); build() checks it before constructing FragmentCImpl.
     */
    private var fragment: Fragment? = null

    override fun fragment(fragment: Fragment): FragmentComponentBuilder {
      this.fragment = Preconditions.checkNotNull(fragment)
      return this
    }

    /**
     * Throws IllegalStateException if fragment() was not called. Otherwise it returns a fragment
     * component that holds only its parent activity component.
     */
    override fun build(): FragmentComponent {
      Preconditions.checkBuilderRequirement(fragment, Fragment::class.java)
      return FragmentCImpl(activityCImpl)
    }
  }

  private class FragmentCImpl(
    private val activityCImpl: ActivityCImpl,
  ) : PhotoLab_HiltComponents.FragmentC() {
    /**
     * Delegates to the parent activity component, so a fragment sees the same four view-model
     * names as its host activity. Each call still builds a new factory object.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory {
      return activityCImpl.getHiltInternalFactoryFactory()
    }

    override fun injectFragment() {
    }
  }

  /**
   * App-wide component. Each provider field is a SwitchingProvider wrapped in DoubleCheck, so each
   * type is built at most once per SingletonCImpl, on the first get(). Every later get(), from any
   * thread, returns that same instance.
   */
  private class SingletonCImpl(
    private val applicationContextModule: ApplicationContextModule,
    private val dataModule: DataModule,
  ) : PhotoLab_HiltComponents.SingletonC() {
    /**
     * Alias for this, passed into every SwitchingProvider so that the construction code can reach
     * sibling providers, the context and dataModule.
     */
    private val singletonCImpl: SingletonCImpl = this

    /**
     * The provider fields are lateinit because init assigns them; reading one before init has
     * finished would throw UninitializedPropertyAccessException.
     */
    lateinit var getPowerManagerProvider: Provider<GetPowerManager>

    lateinit var isPowerSaveModeProvider: Provider<IsPowerSaveMode>

    lateinit var powerSaveModeLiveDataProvider: Provider<PowerSaveModeLiveData>

    lateinit var getBatteryManagerDataProvider: Provider<GetBatteryManagerData>

    lateinit var batteryManagerChangedLiveDataProvider: Provider<BatteryManagerChangedLiveData>

    lateinit var countryLangProvider: Provider<CountryLang>

    lateinit var countryPlayProvider: Provider<CountryPlay>

    lateinit var countryGeoIpProvider: Provider<CountryGeoIp>

    lateinit var appLifecycleProvider: Provider<AppLifecycle>

    lateinit var systemSourceImplProvider: Provider<SystemSourceImpl>

    lateinit var systemSourceProvider: Provider<SystemSource>

    lateinit var getBatteryInfoUCProvider: Provider<GetBatteryInfoUC>

    lateinit var placementLoaderProvider: Provider<PlacementLoader>

    lateinit var webPageLoaderProvider: Provider<WebPageLoader>

    lateinit var analyticsUtilsUCProvider: Provider<AnalyticsUtilsUC>

    lateinit var webTabCacheProvider: Provider<WebTabCache>

    lateinit var webTabLoaderProvider: Provider<WebTabLoader>

    lateinit var networkSourceProvider: Provider<NetworkSource>

    lateinit var loadWebPageUCProvider: Provider<LoadWebPageUC>

    lateinit var analyticsWrapperProvider: Provider<AnalyticsWrapper>

    lateinit var vMAnalyticManagerProvider: Provider<VMAnalyticManager>

    lateinit var analyticsBannerSpinnerEventsProvider:
        Provider<AnalyticsBannerSpinnerEvents>

    lateinit var analyticsEventsProvider: Provider<AnalyticsEvents>

    lateinit var loadWebSpinnerAdUCProvider: Provider<LoadWebSpinnerAdUC>

    lateinit var loadPlacementUCProvider: Provider<LoadPlacementUC>

    lateinit var preloadPlacementUCProvider: Provider<PreloadPlacementUC>

    lateinit var dbHelperWrapperProvider: Provider<DbHelperWrapper>

    lateinit var placementLocalLoaderProvider: Provider<PlacementLocalLoader>

    lateinit var databaseSourceProvider: Provider<DatabaseSource>

    lateinit var getAnalyticsDeviceInfoUCProvider: Provider<GetAnalyticsDeviceInfoUC>

    lateinit var loadWebTabUCProvider: Provider<LoadWebTabUC>

    lateinit var preloadWebTabsUCProvider: Provider<PreloadWebTabsUC>

    lateinit var onTryConfigUpdateEndUCProvider: Provider<OnTryConfigUpdateEndUC>

    lateinit var memorySourceProvider: Provider<MemorySource>

    lateinit var transparentActivityUCProvider: Provider<TransparentActivityUC>

    lateinit var getOrLoadPlacementPageUCProvider: Provider<GetOrLoadPlacementPageUC>

    lateinit var refreshByBgTimeoutUCProvider: Provider<RefreshByBgTimeoutUC>

    lateinit var refreshOnStartIfErrorUCProvider: Provider<RefreshOnStartIfErrorUC>

    /**
     * Assigns every provider without calling get(), so no object exists yet. The assignment order
     * does not drive construction, because each SwitchingProvider looks up its dependencies
     * through singletonCImpl fields only when get() runs, and by then every field is set. The
     * numbers are case ids, not positions: for example, systemSourceImplProvider uses case 2 and
     * systemSourceProvider uses case 1.
     */
    init {
      getPowerManagerProvider = DoubleCheck.provider(SwitchingProvider<GetPowerManager>(singletonCImpl, 3))
      isPowerSaveModeProvider = DoubleCheck.provider(SwitchingProvider<IsPowerSaveMode>(singletonCImpl, 4))
      powerSaveModeLiveDataProvider = DoubleCheck.provider(SwitchingProvider<PowerSaveModeLiveData>(singletonCImpl, 5))
      getBatteryManagerDataProvider = DoubleCheck.provider(SwitchingProvider<GetBatteryManagerData>(singletonCImpl, 6))
      batteryManagerChangedLiveDataProvider = DoubleCheck.provider(SwitchingProvider<BatteryManagerChangedLiveData>(singletonCImpl, 7))
      countryLangProvider = DoubleCheck.provider(SwitchingProvider<CountryLang>(singletonCImpl, 8))
      countryPlayProvider = DoubleCheck.provider(SwitchingProvider<CountryPlay>(singletonCImpl, 9))
      countryGeoIpProvider = DoubleCheck.provider(SwitchingProvider<CountryGeoIp>(singletonCImpl, 10))
      appLifecycleProvider = DoubleCheck.provider(SwitchingProvider<AppLifecycle>(singletonCImpl, 11))
      systemSourceImplProvider = DoubleCheck.provider(SwitchingProvider<SystemSourceImpl>(singletonCImpl, 2))
      systemSourceProvider = DoubleCheck.provider(SwitchingProvider<SystemSource>(singletonCImpl, 1))
      // getBatteryInfoUCProvider is case 0, the top of the system chain. Its first get() builds
      // SystemSource (case 1), which builds SystemSourceImpl (case 2), which pulls in cases 3 to
      // 11.
      getBatteryInfoUCProvider = DoubleCheck.provider(SwitchingProvider<GetBatteryInfoUC>(singletonCImpl, 0))
      placementLoaderProvider = DoubleCheck.provider(SwitchingProvider<PlacementLoader>(singletonCImpl, 15))
      webPageLoaderProvider = DoubleCheck.provider(SwitchingProvider<WebPageLoader>(singletonCImpl, 16))
      analyticsUtilsUCProvider = DoubleCheck.provider(SwitchingProvider<AnalyticsUtilsUC>(singletonCImpl, 19))
      // This one provider feeds both WebTabLoader (case 17) and NetworkSource (case 14), so both
      // hold the same WebTabCache.
      webTabCacheProvider = DoubleCheck.provider(SwitchingProvider<WebTabCache>(singletonCImpl, 18))
      webTabLoaderProvider = DoubleCheck.provider(SwitchingProvider<WebTabLoader>(singletonCImpl, 17))
      networkSourceProvider = DoubleCheck.provider(SwitchingProvider<NetworkSource>(singletonCImpl, 14))
      loadWebPageUCProvider = DoubleCheck.provider(SwitchingProvider<LoadWebPageUC>(singletonCImpl, 13))
      analyticsWrapperProvider = DoubleCheck.provider(SwitchingProvider<AnalyticsWrapper>(singletonCImpl, 23))
      vMAnalyticManagerProvider = DoubleCheck.provider(SwitchingProvider<VMAnalyticManager>(singletonCImpl, 22))
      analyticsBannerSpinnerEventsProvider = DoubleCheck.provider(SwitchingProvider<AnalyticsBannerSpinnerEvents>(singletonCImpl, 21))
      analyticsEventsProvider = DoubleCheck.provider(SwitchingProvider<AnalyticsEvents>(singletonCImpl, 20))
      loadWebSpinnerAdUCProvider = DoubleCheck.provider(SwitchingProvider<LoadWebSpinnerAdUC>(singletonCImpl, 12))
      loadPlacementUCProvider = DoubleCheck.provider(SwitchingProvider<LoadPlacementUC>(singletonCImpl, 24))
      preloadPlacementUCProvider = DoubleCheck.provider(SwitchingProvider<PreloadPlacementUC>(singletonCImpl, 25))
      dbHelperWrapperProvider = DoubleCheck.provider(SwitchingProvider<DbHelperWrapper>(singletonCImpl, 29))
      placementLocalLoaderProvider = DoubleCheck.provider(SwitchingProvider<PlacementLocalLoader>(singletonCImpl, 30))
      databaseSourceProvider = DoubleCheck.provider(SwitchingProvider<DatabaseSource>(singletonCImpl, 28))
      getAnalyticsDeviceInfoUCProvider = DoubleCheck.provider(SwitchingProvider<GetAnalyticsDeviceInfoUC>(singletonCImpl, 32))
      loadWebTabUCProvider = DoubleCheck.provider(SwitchingProvider<LoadWebTabUC>(singletonCImpl, 31))
      preloadWebTabsUCProvider = DoubleCheck.provider(SwitchingProvider<PreloadWebTabsUC>(singletonCImpl, 27))
      onTryConfigUpdateEndUCProvider = DoubleCheck.provider(SwitchingProvider<OnTryConfigUpdateEndUC>(singletonCImpl, 26))
      memorySourceProvider = DoubleCheck.provider(SwitchingProvider<MemorySource>(singletonCImpl, 34))
      transparentActivityUCProvider = DoubleCheck.provider(SwitchingProvider<TransparentActivityUC>(singletonCImpl, 33))
      getOrLoadPlacementPageUCProvider = DoubleCheck.provider(SwitchingProvider<GetOrLoadPlacementPageUC>(singletonCImpl, 35))
      refreshByBgTimeoutUCProvider = DoubleCheck.provider(SwitchingProvider<RefreshByBgTimeoutUC>(singletonCImpl, 36))
      refreshOnStartIfErrorUCProvider = DoubleCheck.provider(SwitchingProvider<RefreshOnStartIfErrorUC>(singletonCImpl, 37))
    }

    // Application context supplied by the Hilt application context module
    private fun context(): Context =
        ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule)

    /**
     * Delegates to injectPhotoLab2 and drops its return value. The application receives the cached
     * GetBatteryInfoUC.
     */
    override fun injectPhotoLab(photoLab: PhotoLab) {
      injectPhotoLab2(photoLab)
    }

    /**
     * Each getter below returns the component's cached instance; that instance and its
     * dependencies are built on the first call only.
     */
    public override fun getPreloadPlacementUC(): PreloadPlacementUC = preloadPlacementUCProvider.get()

    public override fun getCountryGeoIp(): CountryGeoIp = countryGeoIpProvider.get()

    public override fun getSystemSource(): SystemSource = systemSourceProvider.get()

    public override fun getTransparentActivityUC(): TransparentActivityUC = transparentActivityUCProvider.get()

    public override fun getOnTryConfigUpdateEndUC(): OnTryConfigUpdateEndUC = onTryConfigUpdateEndUCProvider.get()

    public override fun getLoadPlacementUC(): LoadPlacementUC = loadPlacementUCProvider.get()

    public override fun getDatabaseSource(): DatabaseSource = databaseSourceProvider.get()

    public override fun getLoadWebPageUC(): LoadWebPageUC = loadWebPageUCProvider.get()

    /**
     * Always returns an empty immutable set.
     */
    public override fun getDisableFragmentGetContextFix(): Set<Boolean> = ImmutableSet.of<Boolean>()

    public override fun getLoadWebSpinnerAd(): LoadWebSpinnerAdUC = loadWebSpinnerAdUCProvider.get()

    /**
     * Uses the same provider as getLoadWebSpinnerAd, so both getters return the same instance.
     */
    public override val loadAdUseCase: LoadWebSpinnerAdUC get() = loadWebSpinnerAdUCProvider.get()

    /**
     * Returns the same instance that injectPhotoLab2 hands to the application, since both read
     * getBatteryInfoUCProvider.
     */
    public override fun getBatteryInfoUseCase(): GetBatteryInfoUC = getBatteryInfoUCProvider.get()

    /**
     * Each call makes a new builder bound to this singleton component, so every retained component
     * built from it shares the app-wide providers.
     */
    public override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder =
        ActivityRetainedCBuilder(singletonCImpl)

    /**
     * Passes the cached GetBatteryInfoUC to the members injector and returns its argument
     * unchanged.
     */
    private fun injectPhotoLab2(photoLab: PhotoLab): PhotoLab {
      PhotoLab_MembersInjector.injectBatteryInfoUC(photoLab, getBatteryInfoUCProvider.get())
      return photoLab
    }

    /**
     * Builds one type per id; the id fixed at construction selects the when branch. This class
     * keeps no cache of its own, so single instances come only from the DoubleCheck wrapper
     * applied in init.
     */
    private class SwitchingProvider<T>(
      private val singletonCImpl: SingletonCImpl,
      private val id: Int,
    ) : Provider<T> {
      /**
       * The casts to T are unchecked because of generic erasure. If an id were paired in init with
       * the wrong type, no error would occur here; a ClassCastException would appear later, where
       * the caller uses the result.
       */
      override fun get(): T {
        return when (id) {
          // Case 0 starts the longest chain, running 0 to 1 to 2 and then 3 to 11. Any later
          // request for one of those types gets the object already cached during this first build.
          0 -> GetBatteryInfoUC(singletonCImpl.systemSourceProvider.get()) as T

          // SystemSource is whatever DataModule.provideSystemSource returns for the cached
          // SystemSourceImpl. Every SystemSource consumer, such as cases 0 and 27, gets that same
          // result.
          1 -> singletonCImpl.dataModule.provideSystemSource(singletonCImpl.systemSourceImplProvider.get()
              ) as T

          // Receives the same GetPowerManager instance that IsPowerSaveMode (case 4) received,
          // because both read getPowerManagerProvider.
          2 -> SystemSourceImpl(singletonCImpl.getPowerManagerProvider.get(),
              singletonCImpl.isPowerSaveModeProvider.get(),
              singletonCImpl.powerSaveModeLiveDataProvider.get(),
              singletonCImpl.getBatteryManagerDataProvider.get(),
              singletonCImpl.batteryManagerChangedLiveDataProvider.get(),
              singletonCImpl.countryLangProvider.get(), singletonCImpl.countryPlayProvider.get(),
              singletonCImpl.countryGeoIpProvider.get(), singletonCImpl.appLifecycleProvider.get()
              ) as T

          // Cases 3 to 11 depend only on the application context or on each other, so they close
          // the system chain.
          3 -> GetPowerManager(singletonCImpl.context()) as T

          4 -> IsPowerSaveMode(singletonCImpl.context(), singletonCImpl.getPowerManagerProvider.get()
              ) as T

          5 -> PowerSaveModeLiveData(singletonCImpl.context(),
              singletonCImpl.isPowerSaveModeProvider.get()) as T

          6 -> GetBatteryManagerData(singletonCImpl.context()) as T

          7 -> BatteryManagerChangedLiveData(singletonCImpl.context()) as T

          8 -> CountryLang(singletonCImpl.context()) as T

          9 -> CountryPlay(singletonCImpl.context()) as T

          10 -> CountryGeoIp(singletonCImpl.context()) as T

          11 -> AppLifecycle() as T

          // LoadWebSpinnerAdUC pulls in case 13 for web pages and case 20 for analytics. Case 20
          // leads through cases 21 and 22 to case 23, the wrapper that DataModule builds from the
          // context.
          12 -> LoadWebSpinnerAdUC(singletonCImpl.context(),
              singletonCImpl.loadWebPageUCProvider.get(), singletonCImpl.analyticsEventsProvider.get()
              ) as T

          13 -> LoadWebPageUC(singletonCImpl.context(), singletonCImpl.networkSourceProvider.get()
              ) as T

          // NetworkSource gathers four cached loaders (cases 15, 16, 17 and 18).
          14 -> NetworkSource(singletonCImpl.placementLoaderProvider.get(),
              singletonCImpl.webPageLoaderProvider.get(), singletonCImpl.webTabLoaderProvider.get(),
              singletonCImpl.webTabCacheProvider.get()) as T

          15 -> PlacementLoader(singletonCImpl.context()) as T

          16 -> WebPageLoader(singletonCImpl.context()) as T

          // WebTabLoader reuses the cached WebTabCache, WebPageLoader and AnalyticsUtilsUC rather
          // than creating its own copies.
          17 -> WebTabLoader(singletonCImpl.context(), singletonCImpl.webTabCacheProvider.get(),
              singletonCImpl.webPageLoaderProvider.get(), singletonCImpl.analyticsUtilsUCProvider.get()
              ) as T

          18 -> WebTabCache(singletonCImpl.context(), singletonCImpl.analyticsUtilsUCProvider.get()
              ) as T

          // A single AnalyticsUtilsUC instance is shared by cases 17, 18 and 29 and by every
          // WebTabFragmentViewModel.
          19 -> AnalyticsUtilsUC(singletonCImpl.context()) as T

          20 -> AnalyticsEvents(singletonCImpl.analyticsBannerSpinnerEventsProvider.get()) as T

          21 -> AnalyticsBannerSpinnerEvents(singletonCImpl.vMAnalyticManagerProvider.get()) as T

          // DataModule supplies VMAnalyticManager from the cached AnalyticsWrapper of case 23.
          22 -> singletonCImpl.dataModule.provideAnalyticsManager(singletonCImpl.analyticsWrapperProvider.get()
              ) as T

          23 -> singletonCImpl.dataModule.provideAnalyticsWrapper(singletonCImpl.context()) as T

          // LoadPlacementUC shares the NetworkSource of case 14 with LoadWebPageUC (case 13) and
          // LoadWebTabUC (case 31).
          24 -> LoadPlacementUC(singletonCImpl.context(), singletonCImpl.networkSourceProvider.get()
              ) as T

          25 -> PreloadPlacementUC(singletonCImpl.context(),
              singletonCImpl.loadPlacementUCProvider.get()) as T

          // The first get() here can build a large part of the graph: case 26 pulls in case 27,
          // which pulls in cases 28, 1 and 31, reaching the database, system and network chains.
          26 -> OnTryConfigUpdateEndUC(singletonCImpl.context(),
              singletonCImpl.preloadWebTabsUCProvider.get()) as T

          27 -> PreloadWebTabsUC(singletonCImpl.databaseSourceProvider.get(),
              singletonCImpl.systemSourceProvider.get(),
              singletonCImpl.loadWebTabUCProvider.get()) as T

          // RecentImageSource.getInstance is called directly rather than through a provider, so
          // its lifetime is decided by that class, not by this component.
          28 -> DatabaseSource(singletonCImpl.dbHelperWrapperProvider.get(),
              singletonCImpl.placementLocalLoaderProvider.get(), RecentImageSource.getInstance(singletonCImpl.context())
              ) as T

          // DbHelper also comes from its own getInstance. Case 29 runs only once per component
          // because of its DoubleCheck wrapper.
          29 -> DbHelperWrapper(singletonCImpl.context(), DbHelper.getInstance(singletonCImpl.context()),
              singletonCImpl.analyticsUtilsUCProvider.get()) as T

          30 -> PlacementLocalLoader(singletonCImpl.context()) as T

          // ConnectionLiveData comes from its own getInstance; the other four inputs are cached
          // instances from cases 14, 28 and 32 and the context.
          31 -> LoadWebTabUC(singletonCImpl.context(), singletonCImpl.networkSourceProvider.get(),
              singletonCImpl.databaseSourceProvider.get(), ConnectionLiveData.getInstance(singletonCImpl.context()
              ), singletonCImpl.getAnalyticsDeviceInfoUCProvider.get()) as T

          32 -> GetAnalyticsDeviceInfoUC(singletonCImpl.context()) as T

          33 -> TransparentActivityUC(singletonCImpl.memorySourceProvider.get()) as T

          // A MemorySourceImpl is returned wherever MemorySource is requested, and
          // TransparentActivityUC (case 33) holds that single instance.
          34 -> MemorySourceImpl() as T

          35 -> GetOrLoadPlacementPageUC(singletonCImpl.context(),
              singletonCImpl.loadPlacementUCProvider.get(), singletonCImpl.databaseSourceProvider.get()
              ) as T

          36 -> RefreshByBgTimeoutUC(singletonCImpl.context()) as T

          // Ids run from 0 to 37 with no gaps. Any other id reaches the AssertionError branch
          // below, which carries the unknown id.
          37 -> RefreshOnStartIfErrorUC() as T

          else -> throw AssertionError(id)
        }
      }
    }
  }

  /**
   * Needs no inputs. Each build() returns a new retained component that shares this singleton
   * component.
   */
  private class ActivityRetainedCBuilder(
    private val singletonCImpl: SingletonCImpl,
  ) : ActivityRetainedComponentBuilder {
    override fun build(): ActivityRetainedComponent {
      return ActivityRetainedCImpl(singletonCImpl)
    }
  }

  /**
   * Retained-scope component. It owns one lifecycle object and gives the activity components it
   * builds a link back to itself.
   */
  private class ActivityRetainedCImpl(
    private val singletonCImpl: SingletonCImpl,
  ) : PhotoLab_HiltComponents.ActivityRetainedC() {
    /**
     * Created once, when this component is constructed, so getActivityRetainedLifecycle returns
     * the same object for the component's whole life.
     */
    private val activityRetainedLifecycle: ActivityRetainedLifecycle =
        ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle()

    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = activityRetainedLifecycle

    /**
     * Passes this, so every activity component built here shares this retained component, and so
     * do the view-model builders those activity components create.
     */
    override fun activityComponentBuilder(): ActivityComponentBuilder {
      return ActivityCBuilder(singletonCImpl, this)
    }
  }

  /**
   * Collects the inputs a ViewModelCImpl needs. ActivityCImpl supplies a fresh builder with each
   * factory it creates.
   */
  private class ViewModelCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
  ) : ViewModelComponentBuilder {
    /**
     * Both fields start null and must be set through the setters below before build().
     */
    private var savedStateHandle: SavedStateHandle? = null

    private var viewModelLifecycle: ViewModelLifecycle? = null

    /**
     * Stores the handle without a null check; build() is where a missing handle is caught.
     */
    override
        fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder {
      this.savedStateHandle = handle
      return this
    }

    override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle):
        ViewModelComponentBuilder {
      this.viewModelLifecycle = viewModelLifecycle
      return this
    }

    /**
     * checkBuilderRequirement throws IllegalStateException for whichever of the two inputs was not
     * set.
     */
    override fun build(): ViewModelComponent {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle::class.java)
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle::class.java)
      // The !! cannot throw because the first check in build() has already confirmed that the
      // handle is set.
      return ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle!!)
    }
  }

  /**
   * Holds the per-view-model providers. Unlike the singleton providers, they are not wrapped in
   * DoubleCheck, so each get() builds a new view model.
   */
  private class ViewModelCImpl(
    singletonCImpl: SingletonCImpl,
    activityRetainedCImpl: ActivityRetainedCImpl,
    private val savedStateHandle: SavedStateHandle,
  ) : PhotoLab_HiltComponents.ViewModelC() {
    private lateinit var resultProgressViewModelProvider:
        Provider<ResultProgressViewModel>

    private lateinit var transparentActivityViewModelProvider:
        Provider<TransparentActivityViewModel>

    private lateinit var webBannerActivityViewModelProvider:
        Provider<WebBannerActivityViewModel>

    private lateinit var webTabFragmentViewModelProvider:
        Provider<WebTabFragmentViewModel>

    init {
      // Ids 0 to 3 must match the when cases in the SwitchingProvider below; getHiltViewModelMap
      // exposes these providers by class name.
      resultProgressViewModelProvider = SwitchingProvider<ResultProgressViewModel>(singletonCImpl, this, 0)
      transparentActivityViewModelProvider = SwitchingProvider<TransparentActivityViewModel>(singletonCImpl, this, 1)
      webBannerActivityViewModelProvider = SwitchingProvider<WebBannerActivityViewModel>(singletonCImpl, this, 2)
      webTabFragmentViewModelProvider = SwitchingProvider<WebTabFragmentViewModel>(singletonCImpl, this, 3)
    }

    /**
     * Builds a new map on each call, keyed by fully qualified class name. ImmutableMap.of throws
     * IllegalArgumentException on a duplicate key, so each name may appear only once. The casts
     * are unchecked and only widen the element type to ViewModel.
     */
    override fun getHiltViewModelMap(): Map<String, Provider<ViewModel>> = ImmutableMap.of<String,
        Provider<ViewModel>>("com.norvenia.photolab.fragments.result_progress.ResultProgressViewModel",
        (resultProgressViewModelProvider as Provider<ViewModel>),
        "com.norvenia.photolab.activities.transparent_activity.TransparentActivityViewModel",
        (transparentActivityViewModelProvider as Provider<ViewModel>),
        "com.norvenia.photolab.activities.web_banner.WebBannerActivityViewModel",
        (webBannerActivityViewModelProvider as Provider<ViewModel>),
        "com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragmentViewModel",
        (webTabFragmentViewModelProvider as Provider<ViewModel>))

    /**
     * Works like the singleton SwitchingProvider, but also holds its ViewModelCImpl so that view
     * models can receive its SavedStateHandle.
     */
    private class SwitchingProvider<T>(
      private val singletonCImpl: SingletonCImpl,
      private val viewModelCImpl: ViewModelCImpl,
      private val id: Int,
    ) : Provider<T> {
      // Combines a per-component input (savedStateHandle) with app-wide cached use cases. Two view
      // models therefore share the same use case instances, but they share a handle only when both
      // come from the same ViewModelCImpl.
      override fun get(): T {
        return when (id) {
          // ResultProgressViewModel takes no dependencies.
          0 -> ResultProgressViewModel() as T

          1 -> TransparentActivityViewModel(singletonCImpl.transparentActivityUCProvider.get()) as
              T

          // Receives the cached GetOrLoadPlacementPageUC (singleton case 35) and this component's
          // SavedStateHandle.
          2 -> WebBannerActivityViewModel(singletonCImpl.getOrLoadPlacementPageUCProvider.get(),
              viewModelCImpl.savedStateHandle) as T

          // Receives four cached use cases, from singleton cases 31, 36, 37 and 19, plus this
          // component's SavedStateHandle; any other id throws AssertionError.
          3 -> WebTabFragmentViewModel(singletonCImpl.loadWebTabUCProvider.get(),
              singletonCImpl.refreshByBgTimeoutUCProvider.get(),
              singletonCImpl.refreshOnStartIfErrorUCProvider.get(),
              singletonCImpl.analyticsUtilsUCProvider.get(), viewModelCImpl.savedStateHandle) as T

          else -> throw AssertionError(id)
        }
      }
    }
  }
}
