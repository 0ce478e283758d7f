/*
 * Handles a blocked app version. It asks AppVersionChecker to start an update flow under request
 * code 154, and if none starts it shows a non-cancelable dialog. The dialog either opens this
 * package's market page or closes the activity, and each choice is logged to analytics. When the
 * update flow returns through onActivityResult, its result code is logged as a named outcome and
 * the same dialog is shown again.
 */
package com.norvenia.photolab.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.BuildConfig
import com.norvenia.photolab.utils.AppVersionChecker
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent

class BlockedVersionActivity : AppCompatActivity(), DialogInterface.OnClickListener {

    companion object {
        val TAG = KtUtils.tagOf(BlockedVersionActivity::class)
        const val UPDATE_REQUEST_CODE = 154
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        AppVersionChecker.checkAndStartUpdate(this, UPDATE_REQUEST_CODE,
            object : AppVersionChecker.Callback {
                // False means no update flow was started, so the dialog is shown instead.
                override fun onBlockedVersionResult(isStartUpdate: Boolean) { if (!isStartUpdate) showUpdateDialog() }
            }
        )
    }

    fun showUpdateDialog() {
        AnalyticsEvent.logAppUpdateBlockShow(this, false)
        // Back and outside taps cannot dismiss it because cancelable is false, and either button
        // press ends in finish through onClick.
        MaterialAlertDialogBuilder(this, R.style.Theme_Photo_Styled_Dialog)
            .setMessage(R.string.app_update_message)
            .setPositiveButton(R.string.app_update_ok, this)
            .setNegativeButton(R.string.app_update_cancel, this)
            .setOnCancelListener { finish() }
            .setCancelable(false)
            .create()
            .show()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AnalyticsEvent.logAppUpdateBlockResult(this, "dialog_open_market")
            try {
                // The intent comes from the build's market setting. If no app can handle it, the
                // error is logged and shown, and the activity still finishes.
                startActivity(BuildConfig.market.getMarketIntent(this, packageName, "update", "update"))
            } catch (e: ActivityNotFoundException) {
                ErrorLocalization.logAndShowError(this, TAG, e)
            }
            finish()
        } else {
            AnalyticsEvent.logAppUpdateBlockResult(this, "close")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for this request code are handled. RESULT_FIRST_USER is reported as a
        // failed update and any unlisted code as unknown.
        if (requestCode == UPDATE_REQUEST_CODE) {
            Log.i(TAG, "Update flow Result code: $resultCode")
            AnalyticsEvent.logAppUpdateBlockResult(this, when (resultCode) {
                RESULT_CANCELED -> "play_canceled_update"
                RESULT_FIRST_USER -> "play_failed_update"
                RESULT_OK -> "play_accepted_update"
                else -> "play_unknown"
            })

            // Shown after every update-flow result, including RESULT_OK.
            showUpdateDialog()
        }
    }
}
