package com.norvenia.photolab.utils.share

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.facebook.FacebookSdk
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

/**
 * Facebook targets, shared to through the Facebook SDK's ShareDialog where it can be used.
 */
class FbUtils {
    companion object {
        const val PACKAGE_NAME = "com.facebook.katana"

        /** The activity of the Facebook app that posts a shared file to the feed. */
        const val FEED_SHARE_ACTIVITY = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"

        fun isSupported(resolveInfo: ResolveInfo): Boolean =
            PACKAGE_NAME == resolveInfo.activityInfo?.packageName

        fun isFeedShareActivity(resolveInfo: ResolveInfo?): Boolean {
            val info = resolveInfo?.activityInfo ?: return false
            return PACKAGE_NAME == info.packageName && FEED_SHARE_ACTIVITY == info.name
        }

        /**
         * The SDK's ShareDialog needs the SDK set up and the Facebook app installed.
         */
        fun isPlatformPresent(host: ActivityOrFragment): Boolean {
            val context = host.getContext() ?: return false
            if (!FacebookSdk.isInitialized()) {
                return false
            }
            return try {
                context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
