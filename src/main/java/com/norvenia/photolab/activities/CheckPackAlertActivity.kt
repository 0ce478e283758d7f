/*
 * Shows the alert attached to the stored pack-ready setting as a non-cancelable dialog, with its
 * title, message and positive label localized. Confirming opens the setting's navigate target
 * through DeepLinksActivity. The activity finishes after any button press, or at once when there
 * is no pack-ready setting.
 */
package com.norvenia.photolab.activities

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils

class CheckPackAlertActivity : AppCompatActivity(), DialogInterface.OnClickListener {

    companion object {
        const val DEFAULT_RESULT = 0
        private val TAG = KtUtils.tagOf(CheckPackAlertActivity::class)
    }

    /**
     * Stored in onCreate so onClick can use it after the dialog closes; it may be null.
     */
    var navigateTarget: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packReady = Settings.getPackReady(this)
        if (packReady == null) {
            finish()
            return
        }
        // A non-null pack-ready setting must carry an alert, or this throws.
        val alert = packReady.alert!!
        navigateTarget = packReady.navigate
        MaterialAlertDialogBuilder(this, R.style.Theme_Photo_Styled_Dialog)
            .setTitle(LocalizedString.getLocalized(this, alert.title))
            .setMessage(LocalizedString.getLocalized(this, alert.message))
            .setPositiveButton(LocalizedString.getLocalized(this, alert.buttonOk), this)
            .setNegativeButton(R.string.app_update_cancel, this)
            .setOnCancelListener { finish() }
            .setCancelable(false)
            .create()
            .show()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button navigates, and every button ends the activity.
            val intent = DeepLinksActivity.createIntent(this, navigateTarget, null, null, true, false)
            startActivity(intent)
        }
        finish()
    }
}
