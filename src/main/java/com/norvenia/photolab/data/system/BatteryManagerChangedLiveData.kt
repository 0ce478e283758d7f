package com.norvenia.photolab.data.system

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.norvenia.photolab.data.system.model.BatteryManagerDataChanged

/**
 * The battery's status, level, scale and power source, from each battery-changed broadcast (the
 * sticky one arrives as soon as it is observed).
 */
class BatteryManagerChangedLiveData(context: Context) :
    BroadcastReceiverLiveData<BatteryManagerDataChanged>(context, Intent.ACTION_BATTERY_CHANGED, null) {

    override fun extractValue(context: Context, intent: Intent): BatteryManagerDataChanged =
        BatteryManagerDataChanged(
            intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
            intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        )
}
