/*
 * Routes many kinds of UI, permission, ad, network and web-bridge callbacks to the right handler
 * through one class, by holding a target object and an integer kind. Each interface method casts
 * the target to the type it expects and calls into it. Only onActivityResult and
 * onConnectionRestored look at kind, and both send every kind they don't list to their else
 * branch. The creator must pair each target with the kind and the interface that match its type. A
 * wrong pairing shows up only when the callback fires, as a ClassCastException.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.fragments.ProgressDialogFragment
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.RemoteImageUri
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.sdkeyboard.SdKbdIme
import com.norvenia.photolab.sdkeyboard.activities.selfies.SelfiesChooser
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.sdvideo.SdVideoResultFragment
import com.norvenia.photolab.sdvideo.SdVideoShareActivity
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor
import com.norvenia.photolab.utils.web.processors.NativeVideoSelectProcessor
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor
import com.norvenia.photolab.utils.web.processors.ShowRewardedAdProcessor
import com.norvenia.photolab.wastickers.activities.WAExportActivity
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Job
import okhttp3.Call
import okhttp3.EventListener

/**
 * The target is typed as Any and is cast on each call, so one instance is good only for the
 * interfaces that fit its target's type.
 */
class CallbackDispatcher(@JvmField val target: Any, @JvmField val kind: Int) : SwipeRefreshLayout.OnRefreshListener, ConnectionLiveData.RestoreConnectionListener, ActivityResultCallback<Any?>, ProgressDialogFragment.OnCancelListener, InterstitialAd.Callback, OnUserEarnedRewardListener, OnItemClickListener, EventListener.Factory {

    /**
     * The clicked view is ignored; only the holder is passed to the activity's static
     * sticker-click handler.
     */
    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
        val activity = target as WAExportActivity
        WAExportActivity.onStickerClick(activity, holder)
    }

    override fun onCancelled() {
        // Passing null as the cause makes the coroutine cancel with the default
        // CancellationException.
        val job = target as Job
        job.cancel(null)
    }

    override fun onActivityResult(result: Any?) {
        // The shape of result depends on the branch: arrays of CropNRotateModel, a ShareResult, a
        // permission map, an ActivityResult or a single nullable model. Kinds 2 and 6 through 11
        // have their own branches, and every other kind goes to the OpenBannerProcessor branch.
        when (kind) {
            2 -> {
                val activity = target as SelfiesChooser
                val sners = result as Array<CropNRotateModel>
                SelfiesChooser.onPickerResult(activity, sners)
            }
            6 -> {
                val fragment = target as SdVideoResultFragment
                val result = result as SdVideoResultFragment.ShareResult
                // The share result is only stored on the fragment here; nothing else happens in
                // this branch.
                fragment.lastShareResult = result
            }
            7 -> {
                val activity = target as SdVideoShareActivity
                val result = result as Map<String, Boolean>
                val storageGranted = PermissionHelper.isStorageGranted(result)
                // The loading state is cleared with false for both arguments only when storage was
                // granted; a denial leaves the activity as it is.
                if (storageGranted) {
                    val showShareResult = false
                    activity.setShareLoading(showShareResult, showShareResult)
                }
            }
            8 -> {
                val permissionHelper = target as PermissionHelper
                val result = result as Map<String, Boolean>
                val message = "onRequestPermissionsResult: $result"
                Log.i(PermissionHelper.TAG, message)
                val callback = permissionHelper.resultCallback
                if (callback != null) {
                    callback.onActivityResult(result)
                }
                // The callback is cleared after each delivery, even when it was already null, so
                // each registered callback gets at most one permission result.
                permissionHelper.resultCallback = null
            }
            9 -> {
                val processor = target as LoginProcessor
                val result = result as ActivityResult
                val inputJson = processor.inputJson
                // A null inputJson skips the whole branch. A blank one is logged and leaves parsed
                // null, so the return below ends the call.
                if (inputJson != null) {
                    var parsed: Any? = null
                    if (inputJson.isBlank()) {
                        WebActionUtils.logError("login", "Empty input data", inputJson)
                    } else {
                        try {
                            // A parse failure is printed, sent to analytics and logged against the
                            // login action, and parsed stays null.
                            parsed = Helper.getGson().fromJson(inputJson, LoginProcessor.InputData::class.java)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            AnalyticsUtils.logException(null, null, e)
                            WebActionUtils.logError("login", e.stackTraceToString(), inputJson)
                        }
                    }
                    // Returning here is safe because nothing follows this when statement in the
                    // method.
                    val data = parsed as LoginProcessor.InputData? ?: return
                    val func = data.func
                    if (!func.isNullOrEmpty()) {
                        // requireContext throws if the fragment is not attached. The reply carries
                        // whatever token is found at this moment, or null, together with the
                        // caller's webExtra.
                        val userInfo = GetCurrentUserProcessor.getTokenOrNull(processor.activityOrFragment.requireContext())
                        val json = WebActionUtils.toJsonString(GetCurrentUserProcessor.Result(userInfo, data.webExtra), "login")
                        WebActionCallback.runCallback(processor.callback, data.func, json)
                    }
                }
            }
            10 -> {
                val processor = target as NativePhotoSelectProcessor
                val result = result as Array<CropNRotateModel>
                NativePhotoSelectProcessor.deliverResults(processor, result)
            }
            11 -> {
                val processor = target as NativeVideoSelectProcessor
                val result = result as CropNRotateModel?
                val inputData = processor.inputData
                val attached = processor.activityOrFragment.isFragmentAttached()

                if (!attached && inputData != null) {
                    val func = inputData.func
                    if (func != null && !func.isBlank()) {
                        var uri: RemoteImageUri? = null
                        // The remote URI is taken from result.uriPair.remote. A null result, a
                        // null pair or a null remote all lead to the error reply below.
                        if (result != null) {
                            val uriPair = result.uriPair
                            if (uriPair != null) {
                                uri = uriPair.remote
                            }
                        }
                        val callback = processor.webActionCallback
                        if (uri != null) {
                            WebActionCallback.runCallback(callback, inputData.func, WebActionUtils.toJsonString(NativeVideoSelectProcessor.ResultData(uri, inputData.webExtra), "nativeVideoSelect"))
                        } else {
                            // Failures still call the JS function, so the web side always gets an
                            // answer once func is non-blank. The answer is an error result with
                            // "Error" and the original webExtra.
                            WebActionCallback.runCallback(callback, inputData.func, WebActionUtils.createErrorResult("nativeVideoSelect", "Error", inputData.webExtra))
                        }
                    }
                }
            }
            else -> {
                // The ActivityResult itself is not inspected; only the banner's close callback
                // matters.
                val processor = target as OpenBannerProcessor
                val result = result as ActivityResult
                if (!TextUtils.isEmpty(processor.onCloseJsFun)) {
                    // For example, an onCloseJsFun of "onClose" becomes the script "onClose()".
                    // When the name is null or empty, or there is no webActionCallback, nothing
                    // runs.
                    val script = StringHelpers.concat(processor.onCloseJsFun, "()")
                    processor.webActionCallback?.evaluateJs(script)
                }
            }
        }
    }

    override fun onClosed() {
        // The target must be a no-argument Kotlin function; the ad-closed event carries no data.
        val callback = target as Function0<Unit>
        callback.invoke()
    }

    override fun onRefresh() {
        val fragment = target as WebTabFragment
        // A dead fragment is left alone, so the refresh spinner is not touched after teardown.
        if (!UtilsCommon.isDead(fragment)) {
            val swipeRefresh = fragment.swipeRefresh
            if (swipeRefresh != null) {
                // Swipe is turned off during the reload so a second pull can't start another
                // refresh. It is re-enabled elsewhere, if at all.
                swipeRefresh.setEnabled(false)
            }
            val viewModel = fragment.viewModel
            if (viewModel != null) {
                viewModel.refresh()
            }
        }
    }

    override fun onConnectionRestored() {
        when (kind) {
            1 -> {
                val ime = target as SdKbdIme
                // A destroyed keyboard service is skipped so no preload starts after teardown.
                if (!UtilsCommon.isDestroyed(ime)) {
                    ime.selfieViewModel.preloadPacksBuffer()
                }
            }
            3 -> {
                val fragment = target as KbdPhotoDescriptorsFragment
                // Only a fragment whose earlier load failed reloads. The error snackbars are
                // hidden first so they don't linger over the fresh content.
                if (fragment.loadFailed) {
                    ErrorHandler.hideSnackbars()
                    fragment.reload()
                }
            }
            4 -> {
                val activity = target as SdVideoActivity
                val viewModel = activity.getViewModel()
                // Frames come from LiveData and may be null before any value is set, in which case
                // nothing is retried.
                val frames = viewModel.framesLive.value

                if (frames != null) {
                    for (frame in frames) {
                        // Only frames whose last result was a ProcessingErrorEvent are processed
                        // again; frames that succeeded or are still pending stay as they are.
                        if (frame != null && frame.result is ProcessingErrorEvent) {
                            viewModel.effectProcessor.processFrame(frame)
                        }
                    }
                }
            }
            else -> {
                // Any kind other than 1, 3 and 4 lands here. It hides snackbars and reloads the
                // config with no check on earlier failure or lifecycle.
                val fragment = target as SNDStickersTabFragment
                ErrorHandler.hideSnackbars()
                fragment.loadConfig()
            }
        }
    }

    /**
     * The same listener instance is returned for every call, so it sees events from all calls made
     * by the client that uses this factory.
     */
    override fun create(call: Call): EventListener = target as EventListener

    override fun onUserEarnedReward(reward: RewardItem) {
        val adInfo = target as ShowRewardedAdProcessor.AdInfo
        // Only the flag is set; the reward's type and amount are not read.
        adInfo.rewardEarned = true
    }
}
