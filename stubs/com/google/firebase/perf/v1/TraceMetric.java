// Stand-in for com.google.firebase.perf.v1.TraceMetric (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf.v1;

/** A trace measurement to report. */
public final class TraceMetric {
    private TraceMetric() {
    }

    public static final class Builder {
        public TraceMetric build() {
            return new TraceMetric();
        }
    }
}
