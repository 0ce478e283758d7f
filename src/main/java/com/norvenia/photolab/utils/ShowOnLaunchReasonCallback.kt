/*
 * Decides off the main thread whether the on-launch banner should be shown, then hands the
 * resulting ShowOnLaunchReason to a callback once the activity is resumed. canOnLaunchStartAsync
 * runs its checks in the activity's lifecycleScope on Dispatchers.IO. It can optionally consume
 * MainActivity.cachedValue to learn whether this activity instance is the one recorded there. It
 * then returns to the coroutine's dispatcher to deliver the reason.
 */
package com.norvenia.photolab.utils

import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface ShowOnLaunchReasonCallback {

    fun onLaunchReason(reason: ShowOnLaunchReason?)

    companion object {
        private val LOG_TAG = KtUtils.tagOf(ShowOnLaunchReasonCallback::class)

        fun canOnLaunchStartAsync(activity: BaseActivity, checkColdStart: Boolean, callback: ShowOnLaunchReasonCallback) {
            val lifecycle = activity.lifecycle
            activity.lifecycleScope.launch {
                val showOnLaunchReason = withContext(Dispatchers.IO) {
                    // the stored id is consumed by this check and reset afterwards
                    val isCameFromDeepLink = if (checkColdStart) {
                        (MainActivity.cachedValue?.let { it == System.identityHashCode(activity) } == true).apply {
                            MainActivity.cachedValue = -1
                        }
                    } else {
                        false
                    }

                    // Each check can end with NO: the banner must be active, the settings must
                    // give a reason other than NO, and the content must exist either as a named
                    // asset or as a cached file on disk. Any exception is printed, recorded, and
                    // also yields NO.
                    return@withContext try {
                        val wasShowed = Banner.isActiveToShow(activity, "on_launch")
                        if (!wasShowed) {
                            return@withContext ShowOnLaunchReason.NO
                        }

                        val showReason = Settings.isOnLaunchWebProBanner(activity, isCameFromDeepLink)
                        if (showReason == ShowOnLaunchReason.NO) {
                            return@withContext ShowOnLaunchReason.NO
                        }

                        val assetsFileName = Banner.getAssetsFileName(activity, "on_launch")
                        if (!TextUtils.isEmpty(assetsFileName)) {
                            return@withContext showReason
                        }

                        val bannerInfo = Banner("on_launch", activity).getBannerInfo(activity)
                        if (bannerInfo != null && bannerInfo.cacheFile?.exists() == true) {
                            return@withContext showReason
                        }
                        return@withContext ShowOnLaunchReason.NO
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(activity, null, e)
                        ShowOnLaunchReason.NO
                    }
                }
                // Delivers at once when the activity is already resumed; otherwise
                // whenStateAtLeast suspends until RESUMED and is cancelled along with the scope if
                // the activity is destroyed first.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    callback.onLaunchReason(showOnLaunchReason)
                } else {
                    lifecycle.whenStateAtLeast(Lifecycle.State.RESUMED) {
                        callback.onLaunchReason(showOnLaunchReason)
                    }
                }
            }
        }
    }
}
