/*
 * Holds a geo-IP country code as a StateFlow, stored under geoip_country in the remote_config
 * preferences. The stored value is loaded on an IO coroutine at construction, and setGeoIpCountry
 * updates both the flow and the file.
 */
package com.norvenia.photolab.data.system

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CountryGeoIp(
    private val context: Context
) {

    private val _countryCode: MutableStateFlow<String?> = MutableStateFlow(null)
    val countryCode: StateFlow<String?> = _countryCode.asStateFlow()

    init {
        GlobalScope.launch(Dispatchers.IO) {
            val code = withContext(Dispatchers.IO) {
                context
                    .getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                    .getString("geoip_country", null)
            }
            // Applies the loaded value only while the flow is still null, so a non-null code set
            // earlier by setGeoIpCountry is not replaced by the later load.
            _countryCode.compareAndSet(null, code)
        }
    }

    internal fun setGeoIpCountry(countryCode: String?) {
        // An equal code, null included, skips both the flow update and the write.
        if (countryCode == this._countryCode.value) {
            return
        }

        _countryCode.value = countryCode

        context
            .getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            .edit()
            .putString("geoip_country", countryCode)
            .apply()
    }
}
