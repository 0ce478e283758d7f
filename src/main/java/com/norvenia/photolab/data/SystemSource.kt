package com.norvenia.photolab.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.norvenia.photolab.domain.model.BatteryInfo
import kotlinx.coroutines.flow.Flow

interface SystemSource {
    /**
     * A MediatorLiveData, so implementations can merge other sources into the status.
     */
    val statusLiveData: MediatorLiveData<Status>

    /** Battery level, charging state, power source and power saving, as they change. */
    val batteryInfoLiveData: LiveData<BatteryInfo>

    fun setLocale(locale: String)

    fun observeLocale(): Flow<String>

    fun observeNetworkState(): Flow<Boolean>

    fun observeAppState(): Flow<String>

    val locale: String

    val deviceId: String

    val appVersion: String
}
