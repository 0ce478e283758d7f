package com.norvenia.photolab.sdkeyboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.informe.barbify.R
import com.norvenia.photolab.sdkeyboard.activities.tutorial.SdKbdTutorialActivity
import com.norvenia.photolab.sdkeyboard.utils.KbdUtils
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity

/**
 * Asks the user to turn the keyboard on in the system settings. Once it is on, the screen closes
 * into the keyboard tutorial, over the keyboard's own screen when openKeyboard was asked for.
 */
class KbdSettingsHelpActivity : KbdBaseActivity() {

    override fun getLayoutId(): Int = R.layout.sd_kbd_settings_help_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btnOpenSettings).setOnClickListener { KbdUtils.openImeSettings(this) }
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        if (KbdUtils.isOwnImeEnabled(this)) {
            setResultCode(RESULT_OK)
            // The tutorial then shows how to switch to the keyboard and send a sticker.
            val tutorial = Intent(this, SdKbdTutorialActivity::class.java)
            if (intent.getBooleanExtra(EXTRA_OPEN_KEYBOARD, false)) {
                startActivities(arrayOf(SdKeyboardActivity.createIntent(this, false, null), tutorial))
            } else {
                startActivity(tutorial)
            }
            finish()
        }
    }

    companion object {
        private const val EXTRA_OPEN_KEYBOARD = "open_keyboard"

        @JvmStatic
        fun newIntent(context: Context, openKeyboard: Boolean): Intent =
            Intent(context, KbdSettingsHelpActivity::class.java)
                .putExtra(EXTRA_OPEN_KEYBOARD, openKeyboard)
    }
}
