package com.norvenia.photolab.domain.model

/**
 * Battery level in percent (0..100), charging state, power source and whether power saving is on.
 */
data class BatteryInfo(
    val level: Int,
    val state: BatteryState,
    val powerType: PowerType,
    val powerSaveEnabled: Boolean,
) {
    /** [value] is the name the web pages receive. */
    enum class BatteryState(val value: String) {
        UNKNOWN("unknown"),
        CHARGING("charging"),
        UNPLUGGED("unplugged"),
        FULL("full"),
    }

    /** [value] is the name the web pages receive; without a power source there is none. */
    enum class PowerType(val value: String?) {
        NONE(null),
        AC("ac"),
        USB("usb"),
    }
}
