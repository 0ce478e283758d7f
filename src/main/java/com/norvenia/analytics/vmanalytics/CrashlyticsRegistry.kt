package com.norvenia.analytics.vmanalytics

import com.norvenia.photolab.utils.analytics.FirebaseCrashlytics

/**
 * Holds the current [Crashlytics] implementation, falling back to a no-op stub.
 */
object CrashlyticsRegistry {
    /**
     * Never returns null, because it falls back to the stub until an instance is set.
     */
    @JvmStatic fun getInstance(): Crashlytics = Crashlytics.Holder.instance ?: Crashlytics.Holder.stub

    @JvmStatic
    fun setInstance(crashlytics: FirebaseCrashlytics) {
        Crashlytics.Holder.instance = crashlytics
    }

    /** Flush the current instance and replace it with the no-op stub */
    @JvmStatic
    fun reset() {
        (Crashlytics.Holder.instance ?: Crashlytics.Holder.stub).flush()
        // The outgoing instance is flushed before it is dropped. After this, getInstance returns
        // the stub.
        Crashlytics.Holder.instance = Crashlytics.Holder.stub
    }
}
