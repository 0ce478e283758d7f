package com.norvenia.photolab.utils.share

import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

/**
 * Share helpers common to all targets.
 */
class ShareUtils {
    companion object {
        private val providers = mapOf(
            IgUtils.PACKAGE_NAME to "instagram",
            FbUtils.PACKAGE_NAME to "facebook",
            "com.facebook.orca" to "fb_messenger",
            "com.whatsapp" to "whatsapp",
            "org.telegram.messenger" to "telegram",
            "org.thunderdog.challegram" to "telegram",
            SnapchatUtils.PACKAGE_NAME to "snapchat",
            TiktokUtils.PACKAGE_NAMES[0] to "tiktok",
            TiktokUtils.PACKAGE_NAMES[1] to "tiktok",
        )

        /**
         * The provider name that analytics uses for a target app (the names that
         * ShareAppListBuilder gives its targets), or null for other apps.
         */
        fun getProviderName(packageName: String?): String? = packageName?.let { providers[it] }

        fun getPackageProvider(packageName: String?): String? = getProviderName(packageName)

        /**
         * Sharing through the apps' own APIs (Facebook SDK dialog, Snapchat Creative Kit, TikTok
         * OpenSDK) is allowed unless the developer setting "Share without API" is on.
         */
        fun isAdvancedShareAllowed(host: ActivityOrFragment): Boolean {
            val context = host.getContext() ?: return false
            return !EasterEggDialogFragment.shareWithoutApiController[context]
        }
    }
}
