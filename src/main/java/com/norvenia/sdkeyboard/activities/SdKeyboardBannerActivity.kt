/*
 * Subclasses the shared web banner screen for one fixed banner key, and callers start it through
 * createIntent, which packs that banner's arguments into the Intent extras.
 */
package com.norvenia.sdkeyboard.activities

import android.content.Context
import android.content.Intent
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.stickers.utils.UtilsCommon

class SdKeyboardBannerActivity : WebBannerActivity() {
    companion object {
        val TAG: String = UtilsCommon.getTag("SdKeyboardBannerActivity")

        fun createIntent(context: Context): Intent {
            return Intent(context, SdKeyboardBannerActivity::class.java).apply {
                putExtras(
                    WebBannerActivity.buildArguments(
                        Banner("kb_go_pro", context),
                        null,
                        true
                    )
                )
            }
        }
    }

    override fun getNavigationParentIntent(): Intent? {
        // Returning null leaves this screen with no parent Intent for up navigation.
        return null
    }
}
