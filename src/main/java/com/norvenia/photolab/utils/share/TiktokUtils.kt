package com.norvenia.photolab.utils.share

/**
 * TikTok targets: the app is published under two packages (see providers/TiktokShare).
 */
class TiktokUtils {
    companion object {
        val PACKAGE_NAMES = arrayOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

        fun isTiktokPackage(packageName: String?): Boolean =
            packageName != null && PACKAGE_NAMES.contains(packageName)

        fun isSupported(packageName: String?): Boolean = isTiktokPackage(packageName)

        /**
         * The TikTok app takes the share intent itself; results shared to it get a video.
         */
        fun isIntentHandlerAvailable(packageName: String?): Boolean = isTiktokPackage(packageName)
    }
}
