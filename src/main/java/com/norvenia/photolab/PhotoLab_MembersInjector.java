/*
 * Static helper that writes a GetBatteryInfoUC into the batteryInfoUC field of a given PhotoLab
 * instance; it is never instantiated.
 */
package com.norvenia.photolab;

import com.norvenia.photolab.domain.usecase.battery_info.GetBatteryInfoUC;

/**
 * Sets PhotoLab's injected fields.
 */
public final class PhotoLab_MembersInjector {
    private PhotoLab_MembersInjector() {
    }

    public static void injectBatteryInfoUC(PhotoLab instance, GetBatteryInfoUC batteryInfoUC) {
        instance.batteryInfoUC = batteryInfoUC;
    }
}
