// Stand-in for com.facebook.ads.AdSettings (Facebook Audience Network SDK, not served by any registry).
package com.facebook.ads;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/** Process-wide test settings of the SDK. */
public final class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();
    private static boolean testMode;

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    public static synchronized void clearTestDevices() {
        testDevices.clear();
    }

    public static synchronized void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static synchronized boolean isTestMode(Context context) {
        return testMode;
    }
}
