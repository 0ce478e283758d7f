package com.norvenia.analytics.vmanalytics;

/**
 * A provider that also reports exceptions. It takes events like any IVMAnalyticProvider, so it can
 * be registered with VMAnalyticManager.
 */
public interface IFirebaseAnalyticsProvider extends IVMAnalyticProvider {

    void logException(Throwable e);
}
