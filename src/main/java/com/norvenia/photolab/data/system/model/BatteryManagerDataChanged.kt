/*
 * Converts raw battery broadcast values (status, level, scale, plugged source) into the domain
 * BatteryInfo. It turns level over scale into a rounded percentage and maps the status and plug
 * codes onto BatteryInfo enums, with unknown codes falling back to UNKNOWN or NONE.
 */
package com.norvenia.photolab.data.system.model

import android.os.BatteryManager
import com.norvenia.photolab.domain.model.BatteryInfo
import kotlin.math.round

class BatteryManagerDataChanged(val status: Int, val level: Int, val scale: Int, val plugged: Int) {
    fun toBatteryInfo(isIgnoreOptimizations: Boolean): BatteryInfo {
        // Rounds to the nearest whole percent: level 37 of scale 50 gives 74. Any result outside
        // 0..100 is reported as 100 by the next line.
        val percentage = round(level.toFloat() / scale * 100).toInt()
        return BatteryInfo(
            if (percentage in 0..100) percentage else 100,
            when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> BatteryInfo.BatteryState.CHARGING
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryInfo.BatteryState.UNPLUGGED
                BatteryManager.BATTERY_STATUS_FULL -> BatteryInfo.BatteryState.FULL
                else -> BatteryInfo.BatteryState.UNKNOWN
            },
            when (plugged) {
                0 -> BatteryInfo.PowerType.NONE
                // 8: dock
                BatteryManager.BATTERY_PLUGGED_AC, 8 -> BatteryInfo.PowerType.AC
                // Wireless charging is reported with the same USB power type.
                BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS -> BatteryInfo.PowerType.USB
                else -> BatteryInfo.PowerType.NONE
            },
            isIgnoreOptimizations
        )
    }

}
