package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

public class AdSettingsWrapper {

    public final Settings.Ads.AdSettings settings;

    public AdSettingsWrapper(Settings.Ads.AdSettings settings) {
        this.settings = settings;
    }

    /**
     * The match ignores case. A null type gives false.
     */
    public static boolean isRandom(Settings.Ads.AdSettings settings) {
        return "random".equalsIgnoreCase(settings.type);
    }

    /**
     * The settings this ad was built from, under the name Kotlin callers read.
     */
    public Settings.Ads.AdSettings getAdSettings() {
        return settings;
    }

    public String getUnitId() {
        return settings.unitId;
    }
}
