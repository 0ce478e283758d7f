// Stand-in for com.google.firebase.perf.v1.ApplicationProcessState (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf.v1;

/** Whether the app was in front or behind while a metric was taken. */
public enum ApplicationProcessState {
    FOREGROUND_BACKGROUND
}
