/*
 * Binds SystemSource to its implementation and supplies the analytics wrapper and manager.
 */
package com.norvenia.photolab.data.di

import android.content.Context
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.data.system.SystemSourceImpl
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

/**
 * Supplies the bindings that the application component can't build from a constructor.
 */
class DataModule {
    fun provideSystemSource(systemSourceImpl: SystemSourceImpl): SystemSource = systemSourceImpl

    fun provideAnalyticsWrapper(context: Context): AnalyticsWrapper = AnalyticsWrapper.getInstance(context)

    /**
     * The manager is looked up through a static call on the wrapper's app context, not taken from
     * the wrapper instance itself.
     */
    fun provideAnalyticsManager(analyticsWrapper: AnalyticsWrapper): VMAnalyticManager =
        AnalyticsWrapper.getManager(analyticsWrapper.appContext)
}
