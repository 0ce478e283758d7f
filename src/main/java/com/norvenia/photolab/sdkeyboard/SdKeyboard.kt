/*
 * Picks the screen to open for the keyboard: the settings help screen while this app's own input
 * method is not enabled, otherwise the keyboard screen itself.
 */
package com.norvenia.photolab.sdkeyboard

import android.content.Context
import android.content.Intent
import com.norvenia.photolab.sdkeyboard.activities.KbdSettingsHelpActivity
import com.norvenia.photolab.sdkeyboard.utils.KbdUtils
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity

object SdKeyboard {
    @JvmStatic
    fun createLaunchIntent(context: Context): Intent {
        return if (!KbdUtils.isOwnImeEnabled(context)) KbdSettingsHelpActivity.newIntent(context, true)
        else SdKeyboardActivity.createIntent(context, false, null)
    }
}
