/*
 * Tells whether the device is in power save mode. It reads a system setting when KtUtils.isHuawei
 * is set and asks the platform power manager otherwise.
 */
package com.norvenia.photolab.data.system

import android.content.ContentResolver
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

class IsPowerSaveMode(val context: Context, val getPowerManager: GetPowerManager) {

    fun checkPowerSaveMode(): Boolean = if (KtUtils.isHuawei.value) {
        try {
            val contentResolver: ContentResolver = context.contentResolver
            // A setting value of 4 counts as power save, and every other value gives false.
            Settings.System.getInt(
                contentResolver,
                "SmartModeStatus"
            ) == 4
        } catch (tr: Throwable) {
            // If reading the setting throws, for example because the setting is absent, the error
            // is printed and recorded and the power manager answers instead.
            tr.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, tr)
            val pm = getPowerManager.context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isPowerSaveMode
        }
    } else {
        val pm = getPowerManager.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isPowerSaveMode
    }
}
