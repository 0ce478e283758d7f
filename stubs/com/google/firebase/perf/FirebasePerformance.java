// Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;

/** Entry point of performance monitoring; the stand-in keeps metrics locally and uploads none. */
public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private volatile boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }

    public static final class HttpMethod {
        public static final String GET = "GET";

        private HttpMethod() {
        }
    }
}
