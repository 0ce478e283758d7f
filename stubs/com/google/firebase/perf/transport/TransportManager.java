// Stand-in for com.google.firebase.perf.transport.TransportManager (Firebase Performance Monitoring, not served by any
// registry). There is no Performance Monitoring back end here: metrics are written to the log only.
package com.google.firebase.perf.transport;

import android.util.Log;

import com.google.firebase.perf.v1.ApplicationProcessState;
import com.google.firebase.perf.v1.TraceMetric;

/** Sends performance metrics to the back end. */
public class TransportManager {
    private static final TransportManager INSTANCE = new TransportManager();

    private TransportManager() {
    }

    public static TransportManager getInstance() {
        return INSTANCE;
    }

    public void log(TraceMetric traceMetric, ApplicationProcessState appState) {
        Log.d("FirebasePerformance", "trace metric " + traceMetric + " (" + appState + ")");
    }
}
