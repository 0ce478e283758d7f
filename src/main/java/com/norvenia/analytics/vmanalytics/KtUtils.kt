package com.norvenia.analytics.vmanalytics

/** Kotlin bridge for event {@link EventParams} setup */
inline fun VMAnalyticManager.sendEvent(
    name: String?,
    block: EventParams.Builder.() -> Unit
) {
    // Inline, so block runs in the caller without a lambda allocation.
    sendEvent(name, EventParams.newBuilder().apply(block).eventParams, false)
}
