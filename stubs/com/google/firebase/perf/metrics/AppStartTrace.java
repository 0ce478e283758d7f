// Stand-in for com.google.firebase.perf.metrics.AppStartTrace (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf.metrics;

/** Measures the app's start; nothing here starts one. */
public class AppStartTrace {
    private AppStartTrace() {
    }
}
