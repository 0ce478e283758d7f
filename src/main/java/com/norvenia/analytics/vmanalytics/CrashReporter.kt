package com.norvenia.analytics.vmanalytics

/**
 * Access to the current crash reporter, the one [CrashlyticsRegistry] holds.
 */
object CrashReporter {
    @JvmStatic
    fun getInstance(): Crashlytics = CrashlyticsRegistry.getInstance()
}
