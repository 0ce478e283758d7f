/*
 * Live data of the power save state, refreshed by each power save mode change broadcast.
 */
package com.norvenia.photolab.data.system

import android.content.Context
import android.content.Intent
import android.os.PowerManager

class PowerSaveModeLiveData(context: Context, val isPowerSaveMode: IsPowerSaveMode) :
    BroadcastReceiverLiveData<Boolean>(
        context,
        PowerManager.ACTION_POWER_SAVE_MODE_CHANGED,
        isPowerSaveMode::checkPowerSaveMode
    ) {
    /**
     * The intent is ignored, and every broadcast queries the current state again.
     */
    override fun extractValue(context: Context, intent: Intent): Boolean =
        isPowerSaveMode.checkPowerSaveMode()
}
