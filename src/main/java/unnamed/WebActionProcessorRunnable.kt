/*
 * Carries out one deferred step for a web action processor, with op selecting the branch and task
 * and target holding the processor and its input. Op 0 looks up a combo by id and hands it to
 * launchUi. Op 1 starts a portrait web share screen through the processor's launcher. Ops 2, 3 and
 * 4 forward their input to a result launcher, a banner-id callback or a descriptor sender. Op 5
 * clears the pending spinner ad URL and removes the fragment tagged with it. Any other op reports
 * a missing-URL error, and there task holds the input and target the processor, the reverse of
 * every other branch.
 */
package unnamed

import android.content.Intent
import android.util.Log
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.db.ComboStorage
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.GetComboContentProcessor
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor
import com.norvenia.photolab.utils.web.processors.NativeVideoSelectProcessor
import com.norvenia.photolab.utils.web.processors.ReadBannerIdProcessor
import com.norvenia.photolab.utils.web.processors.SdKbdPhotoDescriptorsProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor
import com.norvenia.photolab.utils.web.processors.WebActionRunnable
import com.norvenia.stickers.utils.UtilsCommon

// Runnable for the web action processors' lambdas; [op] selects the body,
// [task] and [target] are the values the lambda captured.
class WebActionProcessorRunnable(
    private val op: Int,
    private val task: Any,
    private val target: Any,
) : Runnable {
    /**
     * Each branch returns right after its work. Passing task and target in the wrong order throws
     * ClassCastException.
     */
    override fun run() {
        when (op) {
            0 -> {
                val processor = task as GetComboContentProcessor
                val inputData = target as GetComboContentProcessor.InputData
                val context = processor.activityOrFragment.getContext()
                // A dead context logs and returns, so launchUi is never reached.
                if (UtilsCommon.isContextDead(context)) {
                    Log.e("getComboContent", "Context is dead")
                    return
                }
                // A null comboId skips the storage lookup and passes a null combo on.
                val combo = inputData.comboId?.let { ComboStorage.getCombo(it, context!!) }
                processor.activityOrFragment.launchUi(
                    block = WebActionRunnable(combo, 4, inputData, processor)
                )
                return
            }
            1 -> {
                // native share
                val processor = task as NativeShareProcessor
                val data = target as WebShareData
                val activityOrFragment = processor.activityOrFragment
                val i = Intent(activityOrFragment.requireContext(), WebShareActivityPortrait::class.java)
                // Each launch gets a fresh random session id, so two shares of the same data still
                // differ.
                i.putExtra("session_id", BaseEvent.nextRandom())
                i.putExtra(WebShareData.EXTRA, data)
                i.putExtra("tab_or_template_id", processor.tabOrPlacementId)
                // The theme extra is applied before launch, and the lock time is updated only
                // after the launch call returns.
                processor.activityLauncher.launch(activityOrFragment.withExtraTheme(i))
                activityOrFragment.updateLockTime()
                return
            }
            2 -> {
                val processor = task as NativeVideoSelectProcessor
                val inputData = target as NativeVideoSelectProcessor.InputData
                processor.resultLauncher.launch(inputData)
                return
            }
            3 -> {
                val processor = task as ReadBannerIdProcessor
                val value = target as String
                processor.bannerIdCallback.invoke(value)
                return
            }
            4 -> {
                val processor = task as SdKbdPhotoDescriptorsProcessor
                // A null descriptor is passed to sendDescriptor unchanged.
                val descriptor = target as String?
                processor.sendDescriptor(descriptor)
                return
            }
            5 -> {
                val processor = task as ShowWebSpinnerAdProcessor
                val ad = target as Ad?
                // removes the previously shown spinner web-ad fragment, tagged with the pending value
                val url: String? = processor.spinnerAdUrl
                processor.spinnerAdUrl = null
                if (url != null) {
                    // With a URL pending, ad must be a non-null WebInterstitialAd, or the cast
                    // throws before any fragment is touched.
                    ad as WebInterstitialAd
                    val fm = processor.activityOrFragment.getSupportFragmentManager()
                    val fragment = fm.findFragmentByTag(url)
                    // Nothing is removed when no fragment carries that tag.
                    if (fragment != null) {
                        val ft = fm.beginTransaction()
                        ft.remove(fragment)
                        // Allowing state loss keeps the commit from throwing after the host's
                        // state is saved. The removal can then be lost if that state is restored.
                        ft.commitAllowingStateLoss()
                    }
                }
                return
            }
            else -> {
                // preloadWebSpinnerAd without a url in the config: reports the error to the callback
                val inputData = task as ShowWebSpinnerAdProcessor.PreloadWebSpinnerAdInputData
                val processor = target as ShowWebSpinnerAdProcessor
                // The error result is built from the action name, the message and the input's
                // webExtra. It is delivered through the processor's callback together with the
                // input's onCompleteCallback.
                val result = WebActionUtils.createErrorResult(
                    "preloadWebSpinnerAd", "Missing url in config", inputData.webExtra
                )
                WebActionCallback.runCallback(
                    processor.callback, inputData.onCompleteCallback, result
                )
                return
            }
        }
    }
}
