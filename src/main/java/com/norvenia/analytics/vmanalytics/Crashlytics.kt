/*
 * Declares a crash-reporting interface whose recordException, logException and log defaults
 * forward to the abstract recordException2 and log2, so implementers override only the six
 * abstract methods. Holder keeps a volatile shared instance, which stays null until it is set, and
 * a no-op StubCrashlytics that callers can fall back to.
 */
package com.norvenia.analytics.vmanalytics

interface Crashlytics {

    fun setUserIdentifier(deviceId: String)
    fun flush()

    fun recordException2(throwable: Throwable)
    fun setLogLevel(priority: Int)

    fun setCustomKey(key: String?, `object`: String)
    fun log2(message: String)

    fun recordException(throwable: Throwable) = recordException2(throwable)
    fun logException(throwable: Throwable) = recordException2(throwable)
    fun log(message: String) = log2(message)

    object Holder {
        @Volatile
        var instance: Crashlytics? = null

        @JvmStatic
        val stub = StubCrashlytics()
    }

    /** Do-nothing stub */
    class StubCrashlytics : Crashlytics {
        override fun setUserIdentifier(deviceId: String) {}
        override fun flush() {}

        override fun recordException2(throwable: Throwable) {}
        override fun setLogLevel(priority: Int) {}

        override fun setCustomKey(key: String?, `object`: String) {}
        override fun log2(message: String) {}
    }
}
