package com.norvenia.photolab.utils.analytics

import com.norvenia.analytics.vmanalytics.Crashlytics

/**
 * The app's crash reporter: hands everything on to Firebase Crashlytics. Installed with
 * CrashlyticsRegistry.setInstance once Firebase is set up; until then the registry's no-op stub
 * is used.
 */
class FirebaseCrashlytics(
    private val crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics
) : Crashlytics {

    override fun setUserIdentifier(deviceId: String) {
        crashlytics.setUserId(deviceId)
    }

    override fun flush() {
        crashlytics.sendUnsentReports()
    }

    override fun recordException2(throwable: Throwable) {
        crashlytics.recordException(throwable)
    }

    override fun setLogLevel(priority: Int) {
        crashlytics.setCustomKey("log_level", priority)
    }

    override fun setCustomKey(key: String?, `object`: String) {
        crashlytics.setCustomKey(key ?: "null", `object`)
    }

    override fun log2(message: String) {
        crashlytics.log(message)
    }
}
