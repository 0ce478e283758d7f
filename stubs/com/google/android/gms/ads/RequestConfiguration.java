// Stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings applied to every request, here only the test device ids. */
public class RequestConfiguration {
    private final List<String> testDeviceIds;

    RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder setTestDeviceIds(List<String> ids) {
            this.testDeviceIds = ids == null ? Collections.<String>emptyList() : new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
