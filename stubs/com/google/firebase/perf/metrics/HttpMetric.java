// Stand-in for com.google.firebase.perf.metrics.HttpMetric (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/** Measures one HTTP request: timing, response code, content type, payload size, attributes. */
public class HttpMetric {
    private final String url;
    private final String httpMethod;
    private final Map<String, String> attributes = new HashMap<>();
    private long startMs = -1;
    private long durationMs = -1;
    private int httpResponseCode;
    private String responseContentType;
    private long responsePayloadSize = -1;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
    }

    /**
     * Only records the duration, where the SDK's stop sends the metric; a stop before start, or a
     * second stop, does nothing.
     */
    public void stop() {
        if (startMs >= 0 && durationMs < 0) {
            durationMs = SystemClock.elapsedRealtime() - startMs;
        }
    }

    public void setHttpResponseCode(int code) {
        httpResponseCode = code;
    }

    public void setResponseContentType(String contentType) {
        responseContentType = contentType;
    }

    public void setResponsePayloadSize(long bytes) {
        responsePayloadSize = bytes;
    }

    public void putAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
