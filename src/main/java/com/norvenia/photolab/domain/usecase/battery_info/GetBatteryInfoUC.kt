package com.norvenia.photolab.domain.usecase.battery_info

import com.norvenia.photolab.data.SystemSource

/**
 * Get battery info from system
 */
class GetBatteryInfoUC (private val systemSource: SystemSource){
}
