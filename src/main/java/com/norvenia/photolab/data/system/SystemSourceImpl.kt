/*
 * Implements SystemSource by passing calls on to the injected country, lifecycle, battery and
 * power save sources. Country reads return the current values of state flows. Battery info is
 * built by merging two live data sources. The Play Store country is written both to the in-memory
 * state and to shared preferences.
 */
package com.norvenia.photolab.data.system

import android.content.Context
import androidx.lifecycle.MediatorLiveData
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.domain.model.BatteryInfo
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import kotlinx.coroutines.flow.Flow

class SystemSourceImpl(
    getPowerManager: GetPowerManager,
    isPowerSaveMode: IsPowerSaveMode,
    val powerSaveModeLiveData: PowerSaveModeLiveData,
    getBatteryManagerData: GetBatteryManagerData,
    val batteryManagerLiveData: BatteryManagerChangedLiveData,
    val countryLang: CountryLang,
    val countryPlay: CountryPlay,
    val countryGeoIp: CountryGeoIp,
    val appLifecycle: AppLifecycle
) : SystemSource {

    override fun getCountry(): String? = countryGeoIp.countryCode.value

    override val batteryInfoLiveData: MediatorLiveData<BatteryInfo>
        get() {
            // Each read of the property builds a new MediatorLiveData with its own two sources, so
            // separate reads give separate objects.
            val result = MediatorLiveData<BatteryInfo>()

            // Nothing is emitted until both sources hold a value. After that, whichever source
            // changes is paired with the latest value of the other.
            result.addSource(batteryManagerLiveData) { batteryManagerData ->
                powerSaveModeLiveData.value?.let {
                    val batteryInfo = batteryManagerData.toBatteryInfo(it)
                    result.value = batteryInfo
                }
            }

            result.addSource(powerSaveModeLiveData) { powerSaveMode ->
                batteryManagerLiveData.value?.let {
                    // The !! means a null power save value throws here.
                    val batteryInfo = it.toBatteryInfo(powerSaveMode!!)
                    result.value = batteryInfo
                }
            }
            return result
        }

    override fun getPlayCountry(): String? = countryPlay.playCountryFlow.value

    override val playCountryFlow: Flow<String?>
        get() = countryPlay.playCountryFlow

    override fun observeNetworkState(): Flow<Boolean> = appLifecycle.foregroundFlow

    override fun getDeviceCountry(): String? = countryLang.getLocaleCountry(false)

    override fun observeCountry(): Flow<String?> = countryGeoIp.countryCode

    override fun setPlayStoreCountry(countryCode: String?) {
        // Returning early on an equal value skips a needless preferences write. A null code is
        // stored as the state, and putString with null removes the stored key.
        if (countryCode == countryPlay.playCountryState.value) {
            return
        }
        // The preference is persisted in the background by apply.
        countryPlay.playCountryState.value = countryCode
        countryPlay.context.getSharedPreferences(
            AnalyticsDeviceInfo.prefsName,
            Context.MODE_PRIVATE
        ).edit()
            .putString("play_country", countryCode)
            .apply()
    }
}
