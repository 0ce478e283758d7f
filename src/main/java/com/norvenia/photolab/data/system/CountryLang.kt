/*
 * Exposes the country of the current configuration locale as a StateFlow, with spaces replaced by
 * underscores. Calls with skipUpdate false also push a changed country to the flow.
 */
package com.norvenia.photolab.data.system

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CountryLang(
    private val context: Context
) {

    /**
     * skipUpdate true is needed here because the flow does not exist yet while it is being
     * initialized.
     */
    private val _localeCountry: MutableStateFlow<String> =
        MutableStateFlow(getLocaleCountry(skipUpdate = true))
    val localeCountry: StateFlow<String> = _localeCountry.asStateFlow()

    fun getLocaleCountry(skipUpdate: Boolean): String {
        val configuration = context.resources.configuration
        val value = configuration.locale.country.replace(' ', '_')
        // Publishes the country only when it differs from the current value
        if (!skipUpdate && _localeCountry.value != value) {
            // The value is emitted on a GlobalScope IO coroutine, so the flow changes after this
            // method returns.
            GlobalScope.launch(Dispatchers.IO) {
                _localeCountry.emit(value)
            }
        }
        return value
    }
}
