package com.norvenia.photolab.utils.share

import android.os.Build

/**
 * Snapchat targets. Snapchat takes shared files and stickers through its Creative Kit intents
 * (see providers/SnapchatCommon), which read content uris of the app's FileProvider.
 */
class SnapchatUtils {
    companion object {
        const val PACKAGE_NAME = "com.snapchat.android"

        fun isSnapchatPackage(packageName: String?): Boolean = PACKAGE_NAME == packageName

        fun isSnapchat(packageName: String?): Boolean = isSnapchatPackage(packageName)

        fun isSupported(packageName: String?): Boolean = isSnapchatPackage(packageName)

        /**
         * The Snapchat activity handles the Creative Kit intent that SnapchatCommon prepares.
         */
        fun isIntentHandlerAvailable(packageName: String?): Boolean =
            isSnapchatPackage(packageName) && isEnabled()

        /**
         * Creative Kit intents pass content uris granted to Snapchat, which needs API 21.
         */
        fun isCreativeKitSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

        fun isEnabled(): Boolean = isCreativeKitSupported()

        /**
         * A link attached to a Snapchat share goes through the Creative Kit intent as well.
         */
        fun canShareDeepLink(): Boolean = isCreativeKitSupported()
    }
}
