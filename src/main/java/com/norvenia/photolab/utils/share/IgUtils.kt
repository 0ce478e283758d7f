package com.norvenia.photolab.utils.share

/**
 * Instagram targets: the app's package and the three share activities that it offers.
 */
class IgUtils {

    /**
     * Where an Instagram share goes. value is the name that web pages ask for (ig_share_to),
     * className the Instagram activity that takes the share.
     */
    enum class IgShareTo(val value: String, val className: String) {
        Feed("feed", "com.instagram.share.handleractivity.ShareHandlerActivity"),
        Stories("stories", "com.instagram.share.handleractivity.StoryShareHandlerActivity"),
        Direct("direct", "com.instagram.direct.share.handler.DirectShareHandlerActivity")
    }

    companion object {
        const val PACKAGE_NAME = "com.instagram.android"

        fun isInstagramPackage(packageName: String?): Boolean = PACKAGE_NAME == packageName

        fun isInstagram(packageName: String?): Boolean = isInstagramPackage(packageName)

        fun isSupported(packageName: String?): Boolean = isInstagramPackage(packageName)
    }
}
