package com.norvenia.photolab.data

import androidx.lifecycle.MediatorLiveData
import com.norvenia.photolab.domain.model.BatteryInfo
import kotlinx.coroutines.flow.Flow

interface SystemSource {
    /**
     * A MediatorLiveData, so implementations can merge other sources into the battery info.
     */
    val batteryInfoLiveData: MediatorLiveData<BatteryInfo>

    fun setPlayStoreCountry(countryCode: String?)

    fun observeCountry(): Flow<String?>

    fun observeNetworkState(): Flow<Boolean>

    val playCountryFlow: Flow<String?>

    fun getDeviceCountry(): String?

    fun getCountry(): String?

    fun getPlayCountry(): String?
}
