/*
 * Checks Google Play for an app update and launches the Play immediate-update flow when one is
 * available and allowed. It also sends the user to a blocking screen when settings mark the
 * installed version as blocked. checkAndStartUpdate requests update info asynchronously and logs
 * analytics for the check and for its outcome. It reports through the optional Callback whether
 * the flow was started. openBlockedVersionIfNeeded works synchronously and returns whether it
 * launched BlockedVersionActivity.
 */
package com.norvenia.photolab.utils

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.BlockedVersionActivity
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

class AppVersionChecker {
    companion object {
        private val TAG = tagOf(AppVersionChecker::class)

        /**
         * Fixed request code that callers may pass as requestCode; the Play update flow reports
         * back to the activity under whatever requestCode it was started with.
         */
        const val updateRequestCode = 674

        var updateCheckDone = false

        /**
         * The outcome arrives later on the task listeners, not on return: the callback gets true
         * only after the update flow was launched, and false on failure or when no immediate
         * update is possible.
         */
        fun checkAndStartUpdate(activity: AppCompatActivity, requestCode: Int, callback: Callback?) {
            val appUpdateManager = AppUpdateManagerFactory.create(activity)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

            // Logged before the result is known, so every call records a check even when the info
            // request later fails.
            AnalyticsWrapper.getInstance(activity).logEvent("app_update_check", EventParams.builder().build(), false)

            // A failed info request is recorded as a crash and reported as "no update started", so
            // the caller carries on as if nothing happened.
            appUpdateInfoTask.addOnFailureListener { e ->
                AnalyticsUtils.recordCrash(activity, null, e)
                callback?.onBlockedVersionResult(false)
            }
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                Log.i(TAG, "appUpdateInfo: $appUpdateInfo")
                val updateAvailability = appUpdateInfo.updateAvailability()
                val versionCode = appUpdateInfo.availableVersionCode()
                // An update starts only when availability is UPDATE_AVAILABLE and the options
                // check on appUpdateInfo allows an immediate update.
                val isStartUpdate = updateAvailability == UpdateAvailability.UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                if (isStartUpdate) {
                    // The flow is started before logging and the callback, so a true result means
                    // the immediate flow has already been requested with the caller's requestCode.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, requestCode)
                    AnalyticsEvent.logAppUpdateCheckResult(activity, versionCode, "update_available")
                    callback?.onBlockedVersionResult(true)
                } else {
                    // The raw availability integer is appended, e.g. an availability of 1 is
                    // logged as "availability_code_1".
                    val result = "availability_code_" + appUpdateInfo.updateAvailability()
                    AnalyticsEvent.logAppUpdateCheckResult(activity, versionCode, result)
                    callback?.onBlockedVersionResult(false)
                }
            }
        }

        /**
         * Returns true only when Settings reports the current version code as blocked, after the
         * blocked screen has been started.
         */
        fun openBlockedVersionIfNeeded(activity: BaseActivity): Boolean {
            if (Settings.isBlockedVersionCode(activity)) {
                activity.startActivity(Intent(activity, BlockedVersionActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the current task's activities, so the
                    // blocked screen is left with nothing behind it; it is also kept out of
                    // recents and shown without a transition.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                return true
            }
            return false
        }
    }

    /**
     * Called from both the failure and success paths; the default body is empty, so implementers
     * override it only if they need the result.
     */
    interface Callback {
        /**
         * @param isStartUpdate true if update process started
         */
        fun onBlockedVersionResult(isStartUpdate: Boolean) {
            // do nothing
        }
    }
}
