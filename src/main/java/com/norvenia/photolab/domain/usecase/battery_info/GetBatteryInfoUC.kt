/*
 * Use case that exposes battery info from the system source as LiveData, passing the source's
 * stream through with no mapping.
 */
package com.norvenia.photolab.domain.usecase.battery_info

import androidx.lifecycle.LiveData
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.domain.model.BatteryInfo

/**
 * Get battery info from system
 */
class GetBatteryInfoUC (private val systemSource: SystemSource){
    operator fun invoke(): LiveData<BatteryInfo> = systemSource.batteryInfoLiveData
}
