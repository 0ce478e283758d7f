/*
 * Adapts one object to callback interfaces from Play Billing, Google Play services tasks, Media3
 * and the activity result API, casting `target` to whatever type each callback expects. Only
 * onPurchaseHistoryResponse and onComplete branch on variant; the other callbacks take the same
 * path for every variant. Each outcome is handed to the target: a cue to a list builder, history
 * records to a listener, a task result to a token callback or a deferred, or a countdown to a
 * latch. A target of the wrong type throws ClassCastException only when the callback fires, not at
 * construction.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import androidx.activity.result.ActivityResultCallback
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.collect.ImmutableList
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.camera.fragment.CameraPhotoChooserFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.inapp.PurchaseHistoryListener
import com.norvenia.photolab.services.CloudMessaging
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.stickers.utils.UtilsCommon

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CompletableDeferred

// Shared callback implementation; `variant` selects which behavior a callback runs for `target`
// (branches that are lambdas of library internals are in CallbackDispatcher4LibraryBranches.kt)
class CallbackDispatcher4(
    val target: Any,
    val variant: Int
) :
    OnCompleteListener<Any>,
    PurchaseHistoryResponseListener,
    BillingConfigResponseListener,
    Consumer<Any>,
    Continuation<Any, Any>,
    ActivityResultCallback<Map<String, Boolean>> {
    /**
     * Appends each received cue to the builder held in target, whatever the variant.
     */
    override fun accept(p0: Any) {
        when(variant) {
            else -> {
                (target as ImmutableList.Builder<CuesWithTiming>).add(p0 as CuesWithTiming)
            }
        }
    }

    /**
     * The map is keyed by permission with a granted flag. The storage and camera checks run
     * independently, so one result can trigger both actions.
     */
    override fun onActivityResult(p0: Map<String, Boolean>) {
        val activity = target as CameraPhotoChooserActivity
        val result = p0

        // Nothing runs if the activity is already dead, since the result can arrive after it has
        // gone away.
        if (!UtilsCommon.isDead(activity)) {
            if (PermissionHelper.Companion.isStorageGranted(result)) {
                val fragment = activity.supportFragmentManager.findFragmentByTag(CameraPhotoChooserFragment.TAG)
                if (fragment != null) {
                    fragment as CameraPhotoChooserFragment
                }
                // Notifying the media content URI with no observer excluded tells its observers to
                // reload now that storage can be read.
                activity.contentResolver.notifyChange(UtilsCommon.getMediaContentUri(), null)
            }

            if (PermissionHelper.Companion.isCameraGranted(result)) {
                // Posting to the main looper runs the action after this callback returns rather
                // than inside it.
                Handler(Looper.getMainLooper()).post(DispatchRunnable(activity, 29))
            }
        }
    }

    /**
     * Variant 0 reports the records as "subs" and any other variant as "inapp". p1 is passed on
     * even when it is null.
     */
    override fun onPurchaseHistoryResponse(p0: BillingResult, p1: MutableList<PurchaseHistoryRecord>?) {
        when(variant) {
            0 -> {
                val listener = target as PurchaseHistoryListener
                listener.addHistoryRecords("subs", p1)
            }
            else -> {
                val listener = target as PurchaseHistoryListener
                listener.addHistoryRecords("inapp", p1)
            }
        }
    }

    /**
     * target must be a Context, because it is where the Play country is stored.
     */
    override fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?) {
        val context = target as Context

        if (result == null) {
            Log.i("BillingWrapper", "getBillingConfigAsync Result null")
        } else {
            val responseCode = result.responseCode
            // A null config gives a null country, which the isEmpty check below rejects.
            val playCountry = config?.countryCode
            Log.i("BillingWrapper", "getBillingConfigAsync PlayCountry=$playCountry; responseCode=$responseCode; debugMessage=${result.debugMessage}")
            // The country is saved and countryLoaded is set only for response code 0 (OK) with a
            // non-empty country. Any other result is only logged, and the flag keeps its previous
            // value.
            if (responseCode == 0 && !TextUtils.isEmpty(playCountry)) {
                AnalyticsDeviceInfo.setSystemCountry(context, playCountry)
                BillingWrapper.countryLoaded = true
            }
        }
    }

    /**
     * Variant 0 passes a messaging token or a failure to a callback. Any other variant completes a
     * CompletableDeferred from the task.
     */
    override fun onComplete(task: Task<Any>) {
        when(variant) {
            0 -> {
                val callback = target as com.norvenia.photolab.utils.Utils.CloudMessagingTokenCallbackInner
                if (!task.isSuccessful) {
                    Log.w(CloudMessaging.TAG, "getInstanceId failed", task.exception)
                    callback.onError(task.exception)
                } else {
                    // A successful task can still hold a null result, which reaches onSuccess as a
                    // null token.
                    val token = task.result as String?;
                    callback.onSuccess(token)
                }
            }
            else -> {
                target as CompletableDeferred<Any?>
                // The exception is checked before cancellation, so a task with both completes the
                // deferred exceptionally. cancel(null) uses the default cause. Otherwise the task
                // result, possibly null, completes the deferred.
                when {
                    task.exception != null -> target.completeExceptionally(task.exception!!)
                    task.isCanceled -> target.cancel(null)
                    else -> target.complete(task.result)
                }
            }
        }
    }

    /**
     * The latch is counted down once per completed task, whether it succeeded or failed, so a
     * waiting thread is released either way. The continuation itself always yields null.
     */
    override fun then(task: Task<Any>): Any? {
        return when(variant) {
            else -> {
                (target as CountDownLatch).countDown()
                null
            }
        }
    }
}
