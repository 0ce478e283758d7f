/*
 * Adapts one object with a kind code, a target and an argument to many unrelated single-method
 * callbacks, and each override casts those two values and hands off to the matching screen, ad,
 * billing or sticker class. Most handlers forward straight to a static helper or a method on
 * target. A few carry their own logic: starting a purchase, sending a tapped sticker, and routing
 * out of a shortcut screen. No state is shared between calls beyond the three constructor values,
 * so the same instance can fire repeatedly.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.tasks.OnFailureListener
import com.informe.barbify.R
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.photolab.activities.ActivityResultHandler
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ShortcutActivity
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.doll.DollProcessor
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.utils.AppVersionChecker
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.ConfigurationChangeListener
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.photolab.wastickers.SNDStickerAdapter
import com.norvenia.photolab.wastickers.SNDStickerSender
import com.norvenia.photolab.wastickers.activities.WANewStickersActivity
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.stickers.utils.UtilsCommon
import java.util.ArrayList

/**
 * One object serves many single-method listener interfaces. target and argument are cast to
 * whatever the invoked callback expects, so a wrong pairing fails with ClassCastException only
 * when that callback fires. kind picks the branch where one interface has several uses:
 * onItemClick() uses 9, 14, else sticker send. (then() is in CallbackDispatcher2LibraryBranches.kt.)
 */
class CallbackDispatcher2(val kind: Int, val target: Any?, val argument: Any?) :
    OnItemClickListener,
    FragmentResultListener, InterstitialAd.Callback, DollProcessor.OnReadyCallback, SkuDetailsResponseListener,
    KtUtils.OnPostExecute<Intent?>, OnFailureListener, WebShareProcessor.OnShareCallback,
    AsyncPhotoChooseProcessor.Callback, ActivityResultCallback<Map<String, Boolean>>,
    ConfigurationChangeListener.Callback {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Forwards unchanged; argument supplies the FragmentManager the static handler needs
        // alongside the activity.
        SdVideoActivity.onFragmentResult(target as SdVideoActivity?, argument as FragmentManager?, requestKey, result)
    }

    /**
     * result maps each requested permission to whether it was granted, as delivered by a
     * multiple-permissions request.
     */
    override fun onActivityResult(result: Map<String, Boolean>) {
        target as WebShareProcessor
        // argument holds the sticker bytes captured when the request was made, so they survive
        // until the permission answer arrives.
        val stickerData = argument as ByteArray?
        if (!target.host.isFragmentAttached() && PermissionHelper.isStorageGranted(result) && target.sessionId != -1.0) {
            // Saving runs only when all three checks pass; otherwise the result is dropped without
            // any message.
            target.saveAndShare(stickerData)
        }
    }

    override fun onClosed() {
        // target and argument are typed as different interfaces here, and the same object serves
        // as both the ad to reload and the source of the close to forward.
        val ad: Ad = target as WebInterstitialAd
        val callback = argument as InterstitialAd.Callback
        // The reload is requested before the close is passed on, so a new ad is already loading
        // when the caller resumes.
        ad.requestLoad()
        callback.onClosed()
    }

    override fun onShared() {
        target as WebShareProcessor
        val item = argument as AppShareItem?
        target.reportShared(item!!)
    }

    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        val wrapper = target as BillingWrapper
        val activity = argument as FragmentActivity
        val context = wrapper.context
        // When the wrapper's context is gone, only the in-progress flag is cleared and no error is
        // shown.
        if (UtilsCommon.isContextDead(context)) {
            wrapper.setInProgress(false)
        } else {
            val responseCode = result.responseCode
            // Code 0 is the Billing library's OK response; an OK response with a null or empty
            // list still takes the error branch.
            if (responseCode == 0 && !UtilsCommon.isEmpty(list)) {
                val billingClient: BillingClient? = wrapper.billingClient
                if (billingClient == null) {
                    wrapper.setInProgress(false)
                } else {
                    // Only the first SkuDetails is used, and it is cached by its sku before the
                    // billing flow starts.
                    val details = list!![0]
                    BillingWrapper.skuDetailsCache.put(details.sku, details)
                    val builder = BillingFlowParams.newBuilder()
                    // The account id passed to the billing flow is the device id hash from Utils.
                    builder.setObfuscatedAccountId(Utils.getDeviceIdHash(context, false))
                    builder.setSkuDetails(details)
                    val params = builder.build()
                    billingClient.launchBillingFlow(activity, params)
                }
            } else {
                // Clears purchasing before the error is shown, then clears the progress flag.
                // Every exit of this method clears the flag except the successful launch.
                wrapper.purchasing = false
                wrapper.showError(
                    context.getString(R.string.inapp_error_purchasing, BillingWrapper.responseCodeToString(responseCode))
                )
                wrapper.setInProgress(false)
            }
        }
    }

    override fun onItemClick(viewHolder: RecyclerView.ViewHolder, view: View) {
        when (kind) {
            9 -> {
                val set = target as MutableList<AppShareItem?>?
                AppShareItem.handleItemClick(
                    set,
                    argument as AppShareItem.OnAltClickListener?,
                    viewHolder,
                    view
                )
            }
            14 -> {
                WANewStickersActivity.animateBounce(
                    target as WANewStickersActivity?,
                    argument as View?
                )
            }
            else -> {
                target as SNDStickersResultFragment
                val context = argument as Context
                // Checks run cheapest first; a recycled or unbound holder reports NO_POSITION and
                // is ignored.
                if (UtilsCommon.isFragmentDead(target) ||
                    viewHolder !is SNDStickerAdapter.WAStickerHolder ||
                    viewHolder.adapterPosition == RecyclerView.NO_POSITION ||
                    target.isLockedStartNextActivity()
                ) {
                    return
                }
                val recyclerView = target.recyclerView
                val groupAdapter = recyclerView.adapter as GroupRecyclerViewAdapter?
                    ?: return
                // The group adapter maps the flat adapter position to the sub-adapter that owns it
                // and the index inside that sub-adapter.
                val position = groupAdapter.getPositionInfo(viewHolder.adapterPosition)
                    ?: return
                val subAdapter = position.adapter
                if (subAdapter !is SNDStickerAdapter) {
                    return
                }

                val stickerImage = subAdapter.getItem(position.localPosition)
                    ?: return
                val uri = stickerImage.uri

                // A sticker with no URI is skipped without feedback.
                if (UtilsCommon.isEmpty(uri)) {
                    return
                }

                // The lock check comes earlier and the lock time is refreshed just before sending,
                // so a quick second tap meets the lock and returns early.
                target.updateLockTime()
                val sender = SNDStickerSender()
                sender.send(context, target, uri, stickerImage.comboId)
            }
        }
    }

    override fun onFailure(exception: Exception) {
        target as AppCompatActivity
        val callback = argument as AppVersionChecker.Callback?
        AnalyticsEvent.logAppUpdateCheckResult(target, null, "check_failed")
        // A failed check is reported as not blocked, so the caller carries on.
        if (callback != null) {
            (callback as ActivityResultHandler).onBlockedVersionResult(false)
        }
    }

    override fun onResult(intent: Intent?) {
        target as ShortcutActivity
        val handler = argument as Handler
        target.feelingLuckyJob = null
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        if (intent != null) {
            // Puts MainActivity under the result intent, so pressing Back from the result returns
            // to the main screen.
            val newStack = TaskStackBuilder.create(target)
            newStack.addNextIntent(MainActivity.createIntent(target))
            newStack.addNextIntent(intent)
            newStack.startActivities()
        } else {
            // Without a result intent, only the main screen opens.
            target.startActivity(MainActivity.createIntent(target))
        }
        // The shortcut activity finishes on both paths.
        target.finish()
    }

    override fun onResult(model: CropNRotateModel?, error: Throwable?) {
        // argument is the image URI that was uploaded, passed back with the crop model or the
        // error.
        val imageUri = argument as Uri?
        CameraPhotoChooserActivity.onUploadResult(target as CameraPhotoChooserActivity, imageUri, model, error)
    }

    fun refreshDollState() {
        target as DollViewModel
        argument as Settings.Doll.Style?
        if (target.currentStyle !== argument) {
            return
        }
        val variants = DollProcessor.buildVariantResources(
            argument,
            target.styleResultCache
        )
        // postValue delivers on the main thread, so this may run from a worker thread.
        target.variantResources.postValue(DollResourcesState.ok(variants))
    }
}
