/*
 * Keeps the Play country in a state flow that starts as null and is filled from shared preferences
 * by a background coroutine started when the object is built.
 */
package com.norvenia.photolab.data.system

import android.content.Context
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class CountryPlay(val context: Context) {

    val playCountryState = MutableStateFlow<String?>(null)
    val playCountryFlow = playCountryState.asStateFlow()

    init {
        GlobalScope.launch(Dispatchers.Default) {
            val value: String? = withContext(Dispatchers.IO) {
                context.getSharedPreferences(AnalyticsDeviceInfo.prefsName, Context.MODE_PRIVATE)
                    .getString("play_country", null)
            }
            // compareAndSet writes only if the state is still null, so a value set before the read
            // finishes is not replaced by the stored one.
            playCountryState.compareAndSet(null, value)
        }
    }
}
