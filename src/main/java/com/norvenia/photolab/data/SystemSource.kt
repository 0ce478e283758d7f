package com.norvenia.photolab.data

import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.flow.Flow

interface SystemSource {
    /**
     * A MediatorLiveData, so implementations can merge other sources into the status.
     */
    val statusLiveData: MediatorLiveData<Status>

    fun setLocale(locale: String)

    fun observeLocale(): Flow<String>

    fun observeNetworkState(): Flow<Boolean>

    fun observeAppState(): Flow<String>

    val locale: String

    val deviceId: String

    val appVersion: String
}
